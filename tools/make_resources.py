#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: our own text, and blank placeholders.

Art is plain single-colour rectangles of the sizes the code needs; a sprite set's .dat is its
frame table (byte line height, byte spacing, short frame count, then x, y, width, height as
shorts per frame). Sounds are silent MIDI files. Strings: short count, then per string a short
byte length and its UTF-8 bytes. Run from the project's root: python3 tools/make_resources.py
"""
import os, struct, zlib

OUT = 'src/main/resources'
GLYPHS = 140  # the glyph order in GameCanvas.glyphWidth

# id: EN, FR, IT, DE, ES
TEXT = {
    0: ['Crater Patrol'] * 5,
    1: ['Paused', 'En pause', 'In pausa', 'Pause', 'En pausa'],
    2: ['New game', 'Nouvelle partie', 'Nuova partita', 'Neues Spiel', 'Nueva partida'],
    3: ['Continue', 'Continuer', 'Continua', 'Weiterspielen', 'Continuar'],
    4: ['Stage select', 'Choix du niveau', 'Scegli livello', 'Level wählen', 'Elegir nivel'],
    5: ['High scores', 'Meilleurs scores', 'Punteggi migliori', 'Bestenliste', 'Récords'],
    6: ['Options', 'Options', 'Opzioni', 'Optionen', 'Opciones'],
    7: ['About', 'À propos', 'Informazioni', 'Info', 'Acerca de'],
    8: ['More games', 'Plus de jeux', 'Altri giochi', 'Weitere Spiele', 'Más juegos'],
    9: ['Exit', 'Quitter', 'Esci', 'Beenden', 'Salir'],
    10: ['Press 5', 'Appuyez sur 5', 'Premi 5', 'Drücke 5', 'Pulsa 5'],
    11: ['Back', 'Retour', 'Indietro', 'Zurück', 'Atrás'],
    12: ['Loading', 'Chargement', 'Caricamento', 'Lädt', 'Cargando'],
    13: ['Stage $0', 'Niveau $0', 'Livello $0', 'Level $0', 'Nivel $0'],
    14: ['Sound: on', 'Son : oui', 'Audio: sì', 'Ton: an', 'Sonido: sí'],
    15: ['Sound: off', 'Son : non', 'Audio: no', 'Ton: aus', 'Sonido: no'],
    16: ['Language', 'Langue', 'Lingua', 'Sprache', 'Idioma'],
    17: ['Resume', 'Reprendre', 'Riprendi', 'Weiter', 'Seguir'],
    18: ['Restart stage', 'Recommencer le niveau', 'Ricomincia livello', 'Level neu starten', 'Reiniciar nivel'],
    19: ['Quit to menu', 'Retour au menu', 'Torna al menu', 'Zum Menü', 'Volver al menú'],
    20: ['Play with sound?', 'Jouer avec le son ?', "Giocare con l'audio?", 'Mit Ton spielen?', '¿Jugar con sonido?'],
    21: ['Yes', 'Oui', 'Sì', 'Ja', 'Sí'],
    22: ['No', 'Non', 'No', 'Nein', 'No'],
    23: ['Choose a language', 'Choisissez une langue', 'Scegli una lingua', 'Sprache wählen', 'Elige un idioma'],
    24: ['The game cannot save. Progress will not be kept.',
         'Le jeu ne peut pas sauvegarder. La progression sera perdue.',
         'Il gioco non può salvare. I progressi andranno persi.',
         'Das Spiel kann nicht speichern. Der Fortschritt geht verloren.',
         'El juego no puede guardar. El progreso se perderá.'],
    25: ['All 13 stages cleared! Bonus unlocked.', 'Les 13 niveaux sont terminés ! Bonus débloqué.',
         'Tutti i 13 livelli completati! Bonus sbloccato.', 'Alle 13 Level geschafft! Bonus freigeschaltet.',
         '¡Los 13 niveles superados! Bonus desbloqueado.'],
    26: ['Play this stage again?', 'Rejouer ce niveau ?', 'Rigiocare questo livello?',
         'Dieses Level noch einmal spielen?', '¿Jugar este nivel otra vez?'],
    27: ['New high score! Enter your name.', 'Nouveau record ! Entrez votre nom.',
         'Nuovo record! Inserisci il tuo nome.', 'Neuer Rekord! Gib deinen Namen ein.',
         '¡Nuevo récord! Escribe tu nombre.'],
    28: ['Up/down: letter, right: next, left: delete, 5: done',
         'Haut/bas : lettre, droite : suivante, gauche : effacer, 5 : valider',
         'Su/giù: lettera, destra: avanti, sinistra: cancella, 5: conferma',
         'Hoch/runter: Buchstabe, rechts: weiter, links: löschen, 5: fertig',
         'Arriba/abajo: letra, derecha: siguiente, izquierda: borrar, 5: aceptar'],
    29: ['$0, version $1. Drive the patrol over the craters and clear all 13 stages.',
         '$0, version $1. Menez la patrouille au-dessus des cratères et terminez les 13 niveaux.',
         '$0, versione $1. Guida la pattuglia sopra i crateri e completa tutti i 13 livelli.',
         '$0, Version $1. Fahre die Patrouille über die Krater und schaffe alle 13 Level.',
         '$0, versión $1. Lleva la patrulla sobre los cráteres y supera los 13 niveles.'],
    30: ['Open the game catalogue?', 'Ouvrir le catalogue de jeux ?', 'Aprire il catalogo dei giochi?',
         'Den Spielekatalog öffnen?', '¿Abrir el catálogo de juegos?'],
    31: ['Points $0', 'Points $0', 'Punti $0', 'Punkte $0', 'Puntos $0'],
    32: ['Stage clear', 'Niveau terminé', 'Livello completato', 'Level geschafft', 'Nivel superado'],
    33: ['Pause', 'Pause', 'Pausa', 'Pause', 'Pausa'],
    34: ['Select', 'Choisir', 'Scegli', 'Wählen', 'Elegir'],
    35: ['Player name', 'Nom du joueur', 'Nome giocatore', 'Spielername', 'Nombre'],
    37: ['English'] * 5, 38: ['Français'] * 5, 39: ['Italiano'] * 5, 40: ['Deutsch'] * 5, 41: ['Español'] * 5,
    71: ['CNG community', 'Communauté CNG', 'Comunità CNG', 'CNG-Community', 'Comunidad CNG'],
    72: ['IPC community', 'Communauté IPC', 'Comunità IPC', 'IPC-Community', 'Comunidad IPC'],
}


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def png(name, w, h, rgb):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    write(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def sprite_set(name, count, w, h, line_height, spacing, rgb):
    png(name + '.png', count * (w + 1), h, rgb)
    frames = b''.join(struct.pack('>hhhh', i * (w + 1), 0, w, h) for i in range(count))
    write(name + '.dat', struct.pack('>bbh', line_height, spacing, count) + frames)


def midi(name, ticks):
    length = bytes([0x80 | (ticks >> 7), ticks & 0x7f])
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + length + b'\xff\x2f\x00'
    write(name, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


os.makedirs(OUT, exist_ok=True)
sprite_set('font', GLYPHS, 6, 9, 10, 1, (255, 136, 0))
sprite_set('hudfont', 10, 7, 10, 11, 1, (255, 221, 0))
sprite_set('items', 6, 14, 14, 14, 2, (0, 204, 68))
png('go.png', 40, 20, (255, 102, 0))
png('hudbar.png', 240, 22, (51, 51, 51))
png('wipe.png', 192, 24, (17, 17, 68))
png('iplay.png', 120, 60, (170, 0, 0))
png('snk.png', 120, 60, (0, 0, 170))
png('splash.png', 200, 120, (0, 102, 51))
for index, code in enumerate(['EN', 'FR', 'IT', 'DE', 'ES']):
    count = max(TEXT) + 1
    body = struct.pack('>h', count)
    for i in range(count):
        text = TEXT.get(i, [''] * 5)[index].encode('utf-8')
        body += struct.pack('>h', len(text)) + text
    write(code + '.bin', body)
midi('theme_poly_16s.mid', 3072)
for name in ['complete', 'explosion', 'weapon_up']:
    midi(name + '.mid', 192)
