#!/usr/bin/env python3
"""Builds the game's resource files into src/main/resources in the layouts AgData's loaders read.

Run from the project root: python3 tools/resources.py
Images are plain single-colour placeholders of the sizes the code needs.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def s8(v):
    return struct.pack('>b', v)


def u8(v):
    return struct.pack('>B', v)


def s16(v):
    return struct.pack('>h', v)


def u16(v):
    return struct.pack('>H', v)


def s32(v):
    return struct.pack('>i', v)


def utf(text):
    data = text.encode('utf-8')
    return u16(len(data)) + data


def png(width, height, rgb):
    """An indexed PNG of one colour; the PLTE chunk follows IHDR, as the palette patch expects."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    raw = b''.join(b'\0' + b'\0' * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255)))
            + chunk(b'IDAT', zlib.compress(raw))
            + chunk(b'IEND', b''))


def aggregate(entries):
    """entries: list of (resource number, bytes) in the order they are stored."""
    count = len(entries)
    header = 4 + count * (2 + 4) + 4
    offsets = []
    pos = header
    for _, data in entries:
        offsets.append(pos)
        pos += len(data)
    out = u16(0x4000) + u16(count)
    for (number, _), offset in zip(entries, offsets):
        out += u16(number) + s32(offset)
    out += s32(pos)
    for _, data in entries:
        out += data
    return out


def keyset(ids):
    return u16(len(ids)) + b''.join(s32(i) for i in ids)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def midi(notes):
    """A format-0 MIDI file playing notes (pitch, ticks) one after another on channel 0."""
    track = b'\x00\xc0\x00'
    for pitch, ticks in notes:
        track += b'\x00\x90' + bytes((pitch, 100)) + varlen(ticks) + b'\x80' + bytes((pitch, 0))
    track += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def varlen(value):
    out = bytes((value & 0x7f,))
    value >>= 7
    while value:
        out = bytes(((value & 0x7f) | 0x80,)) + out
        value >>= 7
    return out


# ---- strings -------------------------------------------------------------------------------
# resource number -> (English, French). Ids in the code are 0x21FF0000 | number.
STRINGS = {
    0x1B6: ('Loading', 'Chargement'),                     # text 160, drawn while a level loads
    0x1A2: ('Level 1 - The outer wall', 'Niveau 1 - Le rempart'),
    0x1A3: ('Level 2 - The keep', 'Niveau 2 - Le donjon'),
    0x1A4: ('Level 3 - The tower', 'Niveau 3 - La tour'),
    0x24A: ('Restart', 'Recommencer'),
    0x24B: ('Play', 'Jouer'),
    0x24C: ('Help', 'Aide'),
    0x24E: ('Knight', 'Chevalier'),
    0x252: ('Buy full game', 'Acheter le jeu'),
    0x253: ('About', 'A propos'),
    0x256: ('More games', 'Autres jeux'),
    0x258: ('Play demo', 'Jouer la demo'),
    0x25A: ('On', 'Oui'),
    0x25D: ('Yes', 'Oui'),
    0x25E: ('The knight has fallen', 'Le chevalier est tombe'),
    0x261: ('Loading', 'Chargement'),
    0x263: ('No', 'Non'),
    0x264: ('Demo', 'Demo'),
    0x265: ('This demo lets you play up to level %S. Buy the full game to play them all.',
            'Cette demo va jusqu au niveau %S. Achetez le jeu pour tous les jouer.'),
    0x266: ('Menu', 'Menu'),
    0x267: ('Lead the knight across the outer wall, the keep and the tower to free the castle. '
            'Left and right or 4 and 6 walk. Up or 2 jumps, and left or right still steer in the air. '
            'Fire or 5 strikes with the sword. The knight starts every level with full health. '
            'Reach the banner at the end of each level: it opens the next level, and Continue in the '
            'main menu then lets you choose any level you have reached. '
            'Goblins patrol the walls and turn back at every edge. They hurt on touch, so strike them '
            'before they reach you: two blows defeat a goblin. '
            'The bar at the top of the screen shows the health of the knight, and every touch of a '
            'goblin costs some of it. When it is empty the knight falls, and you may restart the level. '
            'The right soft key pauses the game. The pause menu resumes, restarts the level, shows '
            'this help, opens the options or quits to the main menu. '
            'In the options, sound and vibration can be turned on or off. Your sound choice and the '
            'levels you have reached are kept for the next time you play. '
            'In the menus, up and down move, Fire, 5 or the left soft key selects and the right soft '
            'key goes back. Up and down scroll this text.',
            'Menez le chevalier par le rempart, le donjon et la tour pour liberer le chateau. '
            'Gauche et droite ou 4 et 6 marchent. Haut ou 2 saute, et gauche ou droite dirigent encore '
            'en l air. Feu ou 5 frappe avec l epee. Le chevalier commence chaque niveau avec toute sa '
            'sante. '
            'Atteignez la banniere au bout de chaque niveau: elle ouvre le niveau suivant, et Continuer '
            'dans le menu principal permet ensuite de choisir tout niveau atteint. '
            'Les gobelins gardent les murs et font demi tour a chaque bord. Ils blessent au contact, '
            'frappez les avant qu ils vous atteignent: deux coups battent un gobelin. '
            'La barre en haut de l ecran montre la sante du chevalier, et chaque contact d un gobelin '
            'en coute une part. Quand elle est vide le chevalier tombe, et vous pouvez recommencer le niveau. '
            'La touche droite met le jeu en pause. Le menu de pause reprend, recommence le niveau, '
            'montre cette aide, ouvre les options ou revient au menu principal. '
            'Dans les options, le son et le vibreur peuvent etre actives ou coupes. Votre choix du son '
            'et les niveaux atteints sont gardes pour la prochaine partie. '
            'Dans les menus, haut et bas deplacent, Feu, 5 ou la touche gauche choisit et la touche '
            'droite revient. Haut et bas font defiler ce texte.'),
    0x269: ('Exit', 'Quitter'),
    0x26A: ('Exit', 'Quitter'),
    0x26B: ('Buy', 'Acheter'),
    0x26C: ('Demo over', 'Fin de la demo'),
    0x26E: ('Off', 'Non'),
    0x26F: ('Select level', 'Choix du niveau'),
    0x270: ('Reset all data?', 'Effacer les donnees?'),
    0x271: ('Back', 'Retour'),
    0x274: ('Enable sound?', 'Activer le son?'),
    0x277: ('Restart level?', 'Recommencer le niveau?'),
    0x279: ('The demo is over. Buy the full game to go on with the adventure.',
            'La demo est finie. Achetez le jeu pour continuer l aventure.'),
    0x27A: ('Options', 'Options'),
    0x280: ('%N version %S. A knight crosses the wall, the keep and the tower to free the castle.',
            '%N version %S. Un chevalier traverse le rempart, le donjon et la tour pour liberer le chateau.'),
    0x281: ('Play', 'Jouer'),
    0x284: ('OK', 'OK'),
    0x285: ('Resume', 'Reprendre'),
    0x287: ('Quit to main menu?', 'Retour au menu?'),
    0x288: ('Main menu', 'Menu principal'),
    0x289: ('Continue', 'Continuer'),
    0x28A: ('Reset data', 'Effacer'),
    0x28B: ('Quit game?', 'Quitter le jeu?'),
    0x28C: ('Sound', 'Son'),
    0x290: ('Vibration', 'Vibreur'),
    0x293: ('Menu', 'Menu'),
}

LANGUAGES = [('en', 'English', 10), ('fr', 'Francais', 11)]

FONT_CHARS = sorted((set(''.join(text.upper() for pair in STRINGS.values() for text in pair))
                     | set('ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!?-%')
                     | set(''.join(name for _, name, _ in LANGUAGES))) - set(' \t'))


def font_metrics():
    """Line height 10; every glyph is a block of the one-colour atlas, 5 by 7 (1 wide for thin
    marks). Tab and space are blank entries, first in the merged list as findGlyph expects."""
    out = b'\0' * 5 + u8(10) + s8(1) + s8(0) + u16(len(FONT_CHARS)) + u16(2)
    out += utf(''.join(FONT_CHARS))
    for ch in FONT_CHARS:
        width = 1 if ch in ".,:;!'|" else 5
        out += s16(0) + s16(0) + s8(width) + s8(7) + s8(0) + s8(1) + s8(width) + s8(0)
    out += u16(ord('\t')) + s8(0) + s8(8) + u16(ord(' ')) + s8(0) + s8(4)
    return out


# ---- behaviour (AG) data -------------------------------------------------------------------
class Behaviour:
    """Types, states, events and actions in the layout AgData.load reads.

    A state is a name; its events are (event number, [(target, [args])]). Event numbers are the
    engine's (127 enter, 128 exit, 180.. keys ...); they are stored less 127. Targets below 72
    attach components with their parameters, 72..126 are script commands. Arguments that name a
    state are given as strings and resolved to state numbers.
    """

    def __init__(self, type_count):
        self.types = [(-1, 'idle')] * type_count
        self.states = ['idle']
        self.events = {'idle': []}

    def state(self, name, *events):
        if name not in self.events:
            self.states.append(name)
        self.events[name] = list(events)

    def type(self, number, parent, root):
        self.types[number] = (parent, root)

    def build(self):
        index = dict((name, i) for i, name in enumerate(self.states))
        first_events, codes, first_actions, targets, values, data = [], [], [], [], [], []
        for name in self.states:
            first_events.append(len(codes))
            for event, actions in self.events[name]:
                codes.append(event - 127)
                first_actions.append(len(targets))
                for target, args in actions:
                    targets.append(target)
                    values.append(len(data))
                    data.extend(index[a] if isinstance(a, str) else a for a in args)
        out = b''.join(s16(n) for n in (len(self.types), len(self.states), len(codes), len(targets), len(data)))
        out += b''.join(s16(parent) + s16(index[root]) for parent, root in self.types)
        out += b''.join(s16(v) for v in first_events)
        out += b''.join(s16(c) + s16(a) for c, a in zip(codes, first_actions))
        out += b''.join(s16(t) + s16(v) for t, v in zip(targets, values))
        out += b''.join(s16(v) for v in data)
        return out


# ---- sprites -------------------------------------------------------------------------------
# Sprite-sheet images in aggregate 7 (entry 0x29E + r): (width, height, colour).
IMAGES = [(12, 20, 0x3060c0),   # 0 knight
          (12, 14, 0x30a030),   # 1 goblin
          (8, 24, 0xe0c020),    # 2 banner
          (10, 3, 0xc0c0c0)]    # 3 sword
IMAGE_SLOTS = 131
# Filled rectangles, sprite ids 461..473: (rgb or -1 for an invisible box, width, height, box kind)
RECTS = [(-1, 12, 10, 0),         # 461 sword hit box
         (0x40d040, 4, 6, 99),    # 462 gauge block
         (0x303030, 52, 10, 99)]  # 463 gauge background
KNIGHT, GOBLIN, BANNER, SWORD, HIT_BOX, GAUGE_BLOCK, GAUGE_BACK = 0, 1, 2, 3, 461, 462, 463


def base_data():
    out = s16(0) + s16(0)                     # no palette blobs
    out += s16(IMAGE_SLOTS)
    for d in range(161):                      # image definitions: image d, no palette blob
        out += s16(d if d < len(IMAGES) else 0) + s8(-1)
    for sprite in range(461):                 # sprites: image definition, transform
        out += s16(sprite if sprite < len(IMAGES) else 0) + s8(0) + s8(0)
    for k in range(13):
        rgb, w, h, kind = RECTS[k] if k < len(RECTS) else (-1, 0, 0, 99)
        out += s32(rgb) + s16(w) + s16(h) + s8(kind)
    out += s16(0) * 5                         # no remap tables
    return out


def archetype(parts, frames, anims, sprites):
    """parts: [[(sprite, x, y)]], frames: [[(part, x, y)]], anims: [[(frame, ms)]],
    sprites: ids drawn from images (one variant, no remap)."""
    out = s16(len(parts))
    for part in parts:
        out += s8(len(part)) + b''.join(s16(i) + s16(x) + s16(y) for i, x, y in part)
    out += s16(len(frames))
    for frame in frames:
        out += s8(len(frame)) + b''.join(s16(i) + s16(x) + s16(y) for i, x, y in frame)
    out += s16(len(anims))
    for anim in anims:
        out += s8(len(anim)) + b''.join(s16(f) + s16(ms // 10) for f, ms in anim)
    bits = [0] * 15
    for sprite in sprites:
        bits[sprite // 32] |= 1 << (sprite % 32)
    out += s8(1) + b''.join(struct.pack('>I', b) for b in bits) + s8(-1)
    return out


def archetypes():
    knight = archetype(
        [[(KNIGHT, -6, -20)], [(SWORD, 5, -12)], [(HIT_BOX, 4, -16)]],
        [[(0, 0, 0)], [(0, 0, -1)], [(1, 0, 0), (0, 0, 0), (2, 0, 0)]],
        [[(0, 500)], [(0, 150), (1, 150)], [(2, 300)], [(1, 500)]],   # idle, walk, strike, jump
        [KNIGHT, SWORD])
    goblin = archetype([[(GOBLIN, -6, -14)]], [[(0, 0, 0)], [(0, 0, -1)]],
                       [[(0, 200), (1, 200)]], [GOBLIN])
    banner = archetype([[(BANNER, -4, -24)]], [[(0, 0, 0)]], [[(0, 1000)]], [BANNER])
    # the health gauge: sequence L (0 full .. 10 empty) shows 10 - L blocks on the background
    gauge = archetype([[(GAUGE_BLOCK, 0, 0)], [(GAUGE_BACK, 0, 0)]],
                      [[(0, 9 + 5 * i, 13) for i in range(10 - level)] + [(1, 8, 11)] for level in range(11)],
                      [[(level, 1000)] for level in range(11)], [])
    empty = archetype([], [], [], [])
    return [knight, goblin, banner, gauge] + [empty] * 5


# ---- levels --------------------------------------------------------------------------------
TILE_IMAGES = [(0x02000310, 0x707070), (0x02000311, 0xa07030)]   # 8x8: stone, wooden platform
EMPTY, STONE, PLANK = 0, 1, 2


def level_map(width, height, platforms):
    """Walls at both ends, four rows of ground, and one-way planks: (x, y, length) in tiles."""
    cells = [[EMPTY] * width for _ in range(height)]
    for y in range(height):
        cells[y][0] = cells[y][width - 1] = STONE
    for y in range(height - 4, height):
        for x in range(width):
            cells[y][x] = STONE
    for px, py, length in platforms:
        for x in range(px, px + length):
            cells[py][x] = PLANK if cells[py][x] == EMPTY else STONE
    out = s8(1) + u8(0) + u16(width) + u16(height) + u16(3)
    out += s8(0) + s8(0) + s8(0)            # empty
    out += s8(0x0f) + s8(1) + s8(0)         # stone: solid on every side
    out += s8(0x03) + s8(2) + s8(0)         # plank: solid from above only
    return out + bytes(c for row in cells for c in row)


# Entity types (the behaviour data's types; 2 is the group of everything a level places)
TITLE, LEVEL, ACTOR, PLAYER, HUD, GOAL, ENEMY, LAST_GOAL, FLOW = 0, 1, 2, 3, 4, 5, 6, 7, 102


def entities(placed):
    """placed: (type, tile x, tile y of the feet, facing left)"""
    out = s16(len(placed))
    for kind, x, y, left in placed:
        out += u16(kind | (0x8000 if left else 0)) + u16(int(x * 24)) + u16(int(y * 24))
    return out


LEVELS = [
    (60, 36, [(12, 28, 6), (22, 25, 8), (34, 28, 5), (44, 26, 6)],
     [(PLAYER, 4.5, 32, False), (HUD, 0, 0, False), (ENEMY, 20, 32, True), (ENEMY, 38, 32, False),
      (ENEMY, 25, 25, False), (GOAL, 56, 32, False)]),
    (80, 36, [(10, 28, 4), (18, 24, 6), (28, 20, 8), (40, 24, 6), (52, 28, 5), (62, 25, 7)],
     [(PLAYER, 4.5, 32, False), (HUD, 0, 0, False), (ENEMY, 16, 32, True), (ENEMY, 31, 20, False),
      (ENEMY, 36, 32, True), (ENEMY, 55, 32, False), (ENEMY, 64, 25, True), (GOAL, 76, 32, False)]),
    (70, 36, [(10, 28, 4), (16, 25, 5), (24, 22, 6), (34, 19, 6), (44, 22, 5), (54, 26, 6)],
     [(PLAYER, 4.5, 32, False), (HUD, 0, 0, False), (ENEMY, 22, 32, True), (ENEMY, 26, 22, False),
      (ENEMY, 36, 19, True), (ENEMY, 48, 32, False), (ENEMY, 56, 26, True), (LAST_GOAL, 66, 32, False)]),
]


# ---- behaviour -----------------------------------------------------------------------------
KEEP = -32767                      # a component argument left out keeps the slot's value
HURT = 700                         # the enemy's touch, sent to the player group
# engine events
ENTER, ANIM_DONE, WALL, LANDED, FALLING, EMPTY_HEALTH, TOUCH = 127, 129, 132, 142, 144, 164, 172
TIMER, LEDGE_AHEAD, STRUCK, LEVEL_RESET = 175, 317, 265, 263
FIRE, RIGHT, LEFT, UP, BACK = 180, 181, 182, 184, 197
RIGHT_UP, LEFT_UP = 204, 205
RESUMED, NEW_GAME, LEVEL_CHOSEN, RESTART, RESUME = 414, 461, 462, 473, 523
# script commands
JUMP, CALL, SEND_GROUP, TURN, REMOVE, STOP, FACE, CAMERA, SPAWN = 72, 73, 76, 77, 79, 82, 91, 93, 94
PAUSE, NEXT_LEVEL, START_GROUP, LOAD_SELECTED, FRONT_END, LOAD, RELOAD = 98, 101, 103, 106, 107, 110, 118
# components
CAMERA_FOLLOW, BOUNDS, VELOCITY, GROUND, GRAVITY, HIT, ANIM, TIMER_C, HEALTH, DAMAGE = 0, 2, 4, 6, 7, 8, 9, 13, 14, 15
BODY, DEPTH, TRIGGER, LEDGE, GAUGE, SPRITE = 18, 30, 31, 35, 64, 67
WALK = 6144


def behaviour():
    b = Behaviour(103)
    b.state('title', (ENTER, [(SPAWN, [FLOW, 0, 0, 0, 0]), (FRONT_END, [5])]))
    b.state('flow', (NEW_GAME, [(LOAD_SELECTED, [])]), (LEVEL_CHOSEN, [(LOAD_SELECTED, [])]),
            (RESTART, [(RELOAD, [])]), (RESUME, []))
    b.state('level', (LEVEL_RESET, [(SPAWN, [FLOW, 0, 0, 0, 0]), (TIMER_C, [0])]),
            *[(224 + n, [(LOAD, [n, n, 0, 0])]) for n in range(len(LEVELS))],
            (TIMER, [(START_GROUP, [ACTOR, 1, 1])]))
    b.state('knight',
            (ENTER, [(BODY, [1536, 2560, 0]), (VELOCITY, [0, 0, 1]), (GROUND, [0, 0]),
                     (GRAVITY, [20000, 12000]), (HEALTH, [100, 100]), (SPRITE, [0, 0]), (ANIM, [0, 1, 0]),
                     (CAMERA_FOLLOW, [0, 0, 0, 0, 0]), (BOUNDS, [0]), (CAMERA, [PLAYER, 1, 1, 1]),
                     (CALL, ['stand'])]),
            (BACK, [(PAUSE, [])]), (RESUMED, [(PAUSE, [])]), (EMPTY_HEALTH, [(FRONT_END, [7])]),
            (HURT, [(DAMAGE, [20, 0])]))
    walk = [(RIGHT, [(FACE, [0]), (VELOCITY, [WALK, KEEP, KEEP]), (ANIM, [1, 1, 0])]),
            (LEFT, [(FACE, [-1]), (VELOCITY, [WALK, KEEP, KEEP]), (ANIM, [1, 1, 0])]),
            (RIGHT_UP, [(VELOCITY, [0, KEEP, KEEP]), (ANIM, [0, 1, 0])]),
            (LEFT_UP, [(VELOCITY, [0, KEEP, KEEP]), (ANIM, [0, 1, 0])])]
    b.state('stand', (ENTER, [(ANIM, [0, 1, 0])]), *(walk + [
            (UP, [(VELOCITY, [KEEP, -12000, KEEP]), (JUMP, ['air'])]),
            (FIRE, [(VELOCITY, [0, KEEP, KEEP]), (ANIM, [2, 0, 0]), (HIT, [ENEMY]), (JUMP, ['strike'])]),
            (FALLING, [(JUMP, ['air'])])]))
    b.state('air', (ENTER, [(ANIM, [3, 1, 0])]), (LANDED, [(JUMP, ['stand'])]),
            *[(key, [a for a in actions if a[0] != ANIM]) for key, actions in walk])
    b.state('strike', (ANIM_DONE, [(REMOVE, [HIT]), (JUMP, ['stand'])]))
    b.state('goblin',
            (ENTER, [(BODY, [1536, 1792, 0]), (VELOCITY, [2048, 0, 1]), (GROUND, [0, 0]),
                     (GRAVITY, [20000, 12000]), (HEALTH, [100, 100]), (SPRITE, [1, 0]), (ANIM, [0, 1, 0]),
                     (LEDGE, [0, 0]), (TRIGGER, [512, 0])]),
            (LEDGE_AHEAD, [(TURN, []), (ANIM, [0, 1, 0])]),
            (WALL, [(TURN, []), (VELOCITY, [2048, KEEP, KEEP]), (ANIM, [0, 1, 0])]),
            (TOUCH, [(SEND_GROUP, [HURT - 127, PLAYER])]),
            (STRUCK, [(DAMAGE, [50, 0])]),
            (EMPTY_HEALTH, [(REMOVE, [BODY]), (STOP, [])]))
    goal = [(BODY, [1024, 3072, 0]), (SPRITE, [2, 0]), (ANIM, [0, 1, 0]), (TRIGGER, [0, 0])]
    b.state('goal', (ENTER, goal), (TOUCH, [(NEXT_LEVEL, [])]))
    b.state('last goal', (ENTER, goal), (TOUCH, [(FRONT_END, [5])]))
    b.state('hud', (ENTER, [(DEPTH, [1, 0]), (GAUGE, [3])]))
    for number, parent, root in [(TITLE, -1, 'title'), (LEVEL, -1, 'level'), (ACTOR, -1, 'idle'),
                                 (PLAYER, ACTOR, 'knight'), (HUD, ACTOR, 'hud'), (GOAL, ACTOR, 'goal'),
                                 (ENEMY, ACTOR, 'goblin'), (LAST_GOAL, ACTOR, 'last goal'),
                                 (FLOW, -1, 'flow')]:
        b.type(number, parent, root)
    return b.build()


# ---- the files -----------------------------------------------------------------------------
def build():
    if not os.path.isdir(OUT):
        os.makedirs(OUT)
    sounds = [0x0B000112, 0x0B000113]
    write('112', midi([(72, 96), (76, 96), (79, 96), (84, 192)]))     # intro jingle
    write('113', midi([(79, 96)]))                                      # "sound on" sample
    write('24d', png(36, 12, 0xffffff))       # soft-key icons: OK, back, (unused) side by side
    write('24f', png(120, 60, 0x804020))      # publisher slide
    write('305', png(100, 20, 0x606060))      # its companion image
    write('254', png(96, 48, 0x2040a0))       # logo
    write('276', png(8, 8, 0xffc000))         # menu marker and loading-bar knob
    write('28e', png(9, 5, 0xffffff))         # scroll arrow
    write('282', png(8, 8, 0xffffff))         # font atlas
    write('251', font_metrics())
    for n in range(3):                        # level-select arrow frames
        write('%x' % (0x300 + n), png(9, 5, 0xffffff))
    for image_id, rgb in TILE_IMAGES:
        write('%x' % (image_id & 0x7fff), png(8, 8, rgb))
    maps = []
    for n, (width, height, platforms, placed) in enumerate(LEVELS):
        write('%x' % (0x320 + n), level_map(width, height, platforms))
        maps.append(0x03000320 + n)
        write('%x' % (0x100 + n), entities(placed))
    write('9', aggregate(
        [(0x109 + n, keyset([0x21FF01A2 + n])) for n in range(len(LEVELS))]
        + [(0x111, keyset([0x21FF01B6])), (0x115, keyset([])),
           (0x242, keyset(sounds)), (0x243, keyset([0x02000300, 0x02000301, 0x02000302])),
           (0x244, keyset([0x0200024F, 0x02000305])),
           (0x245, s32(0) + u8(len(LANGUAGES)) + b''.join(utf(code) + utf(name) + s32(aggr)
                                                          for code, name, aggr in LANGUAGES)),
           (0x246, keyset([i for i, _ in TILE_IMAGES])), (0x247, keyset(maps))]))
    for column, (_, _, aggr) in enumerate(LANGUAGES):
        write('%x' % aggr, aggregate([(n, STRINGS[n][column].encode('utf-8')) for n in sorted(STRINGS)]))
    write('7', aggregate([(0x29E + r, png(*IMAGES[r]) if r < len(IMAGES) else b'') for r in range(IMAGE_SLOTS)]))
    write('8', aggregate([(0x294, base_data())] + [(0x295 + i, a) for i, a in enumerate(archetypes())]))
    write('25b', behaviour())


if __name__ == '__main__':
    build()
