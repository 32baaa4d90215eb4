#!/usr/bin/env python3
"""Writes the resource pack /RP<block>.rp that ResourceReader reads.

Usage: make_pack.py OUTPUT_DIR. Strings come from strings.txt and levels from levels.txt beside
this file; the pictures, tiles and animation sheets are described below. There is no art: every
picture is a plain single-colour rectangle. A resource id is (block << 10) | index.
"""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


# ---- encodings -----------------------------------------------------------------------------

def png(width, height, rgb):
    """A plain single-colour PNG."""
    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
    row = b"\0" + bytes(rgb) * width
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height))
            + chunk(b"IEND", b""))


def unsigned(value):
    """One byte 0..254, or 255 then an unsigned short."""
    assert 0 <= value <= 0xFFFF, value
    return bytes([value]) if value < 255 else b"\xff" + struct.pack(">H", value)


def signed(value):
    """One byte -127..127, or -128 then a signed short."""
    assert -0x8000 <= value <= 0x7FFF, value
    return struct.pack(">b", value) if -127 <= value <= 127 else b"\x80" + struct.pack(">h", value)


def tiles(image_id, records):
    """Picture id, then ten shorts per tile: offsetX, offsetY, regionX, regionY, width, height,
    cumulativeX, cumulativeY, advance, flags."""
    out = struct.pack(">H", image_id)
    for ox, oy, w, h in records:
        out += struct.pack(">10h", ox, oy, 0, 0, w, h, 0, 0, 0, 0)
    return out


def sheet(sequences, groups):
    """Animation sheet in the layout BaseCanvas.loadSheet and SpriteRenderer.load read.

    sequences: (loop count, [(duration, priority, group, x, y), ...]); a loop count of 1 plays
    once and holds the last frame, 0 is finished from the start, -1 loops forever.
    groups: ([(tile, x, y), ...] parts, [(x, y, width, height), ...] points: hit boxes).
    """
    durations = sorted({f[0] for _, frames in sequences for f in frames})
    assert len(durations) <= 64
    frames = [f for _, fs in sequences for f in fs]
    parts = [p for ps, _ in groups for p in ps]
    points = [p for _, ps in groups for p in ps]
    out = b"\0" + struct.pack(">H", len(sequences))
    out += b"".join(unsigned(len(fs)) for _, fs in sequences)
    out += b"".join(signed(loop) for loop, _ in sequences)
    out += b"".join(unsigned(durations.index(d) | prio << 6) for d, prio, _, _, _ in frames)
    out += b"".join(unsigned(f[2]) for f in frames)
    out += b"".join(signed(f[3]) for f in frames)
    out += b"".join(signed(f[4]) for f in frames)
    out += struct.pack(">H", len(groups))
    out += b"".join(unsigned(len(ps)) for ps, _ in groups)
    out += bytes((len(parts) + 3) // 4)  # two flip bits per part, none flipped
    out += b"".join(unsigned(p[0]) for p in parts)
    out += b"".join(signed(p[1]) for p in parts)
    out += b"".join(signed(p[2]) for p in parts)
    out += b"".join(unsigned(len(ps)) for _, ps in groups)
    out += b"".join(signed(p[0]) for p in points)
    out += b"".join(signed(p[1]) for p in points)
    out += b"".join(unsigned(p[2]) for p in points)  # value: the box width
    out += b"".join(unsigned(p[3]) for p in points)  # tag high: the box height
    out += b"".join(unsigned(0) for p in points)     # tag low
    out += struct.pack(">H", len(durations)) + b"".join(unsigned(d) for d in durations)
    return out


def block(resources):
    """flags (4-byte sizes), count, sizes, one byte per resource, length, the resources."""
    data = b"".join(resources)
    return (b"\x01" + struct.pack(">H", len(resources))
            + b"".join(struct.pack(">I", len(r)) for r in resources)
            + bytes(len(resources)) + struct.pack(">I", len(data)) + data)


# ---- motion helpers --------------------------------------------------------------------------

def path(count, duration, x1, y1, group, priority=0):
    """count frames moving evenly from (0, 0) to (x1, y1)."""
    return [(duration, priority, group, round(x1 * k / (count - 1)), round(y1 * k / (count - 1)))
            for k in range(count)]


def swing(count, duration, reach, group):
    """Out to reach and back to 0, so a looped or restarted swing does not drift."""
    half = count // 2
    return [(duration, 0, group, round(reach * (half - abs(half - k)) / half), 0) for k in range(count + 1)]


def dash(rest, count, duration, reach, group):
    """Rests for rest frames, then swings out to reach and back: the rest is the time to pass."""
    return [(duration, 0, group, 0, 0)] * rest + swing(count, duration, reach, group)[1:]


def hold(duration, group, x=0, y=0):
    return [(duration, 0, group, x, y)]


def jump(rise, height, group, extra):
    """Rises for frames 0..rise-1 (the last of them priority 3, so it is never skipped), then
    falls: 'extra' more frames that speed up to 12 pixels a frame."""
    frames = []
    for k in range(rise):
        t = k / (rise - 1)
        frames.append((40, 3 if k == rise - 1 else 0, group, 0, -round(height * (1 - (1 - t) ** 2))))
    y, speed = -height, 0
    for _ in range(extra):
        speed = min(speed + 2, 12)
        y += speed
        frames.append((40, 0, group, 0, y))
    return frames


# ---- the sheets ------------------------------------------------------------------------------

PLAYER, PLATFORM, MARK, POLE, STRIP = range(5)


def player_sheet():
    """17408: player (actor 0), platforms and their layers, the cloud and the marks."""
    g = [([], []) for _ in range(40)]
    g[0] = ([(MARK, 0, 0)], [])
    g[1] = ([(MARK, 0, 0), (MARK, 12, 0)], [])
    g[2] = ([(PLAYER, 0, 0)], [])
    g[3] = ([(PLATFORM, 0, 0)], [(0, -4, 60, 8)])  # the landing box
    g[4] = ([(STRIP, 0, 10)], [])
    g[5] = ([(STRIP, 0, 19)], [])
    g[6] = ([(MARK, 0, 0), (MARK, 10, 4), (MARK, 20, 0)], [])
    g[21] = ([(MARK, 0, 0)], [])
    g[39] = ([(POLE, 0, -40)], [])
    fall = jump(14, 100, 2, 46)
    # knocked down: a hop, then a drop well below the hazard
    knocked = [(100, 0, 2, 4 * k, y) for k, y in enumerate([0, -10, -16, -18, -16, -10, 0, 14, 32, 54, 80, 110])]
    seqs = [
        (1, [(100, 0, 2, 0, 0)] * 8),                                   # 0 respawned: 800
        (-1, swing(8, 250, 12, 6)),                                     # 1 the cloud
        (-1, hold(500, 2)),                                             # 2 waiting for the intro
        (1, path(17, 100, -110, -310, 2)),                              # 3 intro: 1700
        (1, hold(100, 2)),                                              # 4 standing
        (1, path(10, 100, 10, 40, 2)),                                  # 5 carried: 1000
        (0, hold(100, 3)), (0, hold(100, 3)), (0, hold(100, 3)),        # 6 7 8 platforms
        (0, hold(100, 4)), (0, hold(100, 4)), (0, hold(100, 4)),        # 9 10 11 layers
        (0, hold(100, 5)), (0, hold(100, 5)), (0, hold(100, 5)),        # 12 13 14 layers
        (1, fall),                                                      # 15 jump, falls from 14
        (1, [(100, 0, 2, 0, 0)] * 5),                                   # 16 landing: 500
        (1, jump(16, 115, 2, 2)),                                       # 17 higher jump, to frame 15
        (1, knocked),                                                   # 18 knocked down: 1200
        (1, hold(100, 2)), (1, hold(100, 2)), (1, hold(100, 2)),        # 19 20 21
        (1, [(d, p, gr, -x, y) for d, p, gr, x, y in knocked]),         # 22 knocked the other way
    ]
    return sheet(seqs, g), [(0, -18, 20, 30), (0, 0, 60, 10), (0, 0, 10, 10), (0, 0, 6, 40), (0, 0, 60, 4)]


def enemy_sheet():
    """0x2400 and 0x3C00: hazards of types 1, 2, 4, 5 and 6; each shown group has its hit box."""
    hazard = ([(0, 0, -16)], [(0, -16, 16, 16)])
    walker = ([(1, 0, -20)], [(0, -20, 24, 20)])
    catcher = ([(2, 0, -20)], [(0, -20, 20, 20)])
    holding = ([(2, 0, -20), (0, 2, -36)], [(0, -20, 20, 20)])
    walk = lambda step, group: (-1, [(80, 0, group, step * k, 0) for k in range(4)])
    seqs = [
        (1, hold(100, 0)),                         # 0 type 1 starts
        (1, dash(13, 12, 90, 96, 0)),              # 1 type 1: 2250
        (1, hold(100, 1)),                         # 2 type 2 starts
        (1, hold(100, 1)),                         # 3
        (1, [(60, 0, 1, 0, 0)] * 2),               # 4 throws to the right: 120
        (1, [(60, 0, 1, 0, 0)] * 2),               # 5 throws to the left
        walk(-4, 1), walk(4, 1),                   # 6 walks left, 7 walks right
        walk(4, 1), walk(-4, 1),                   # 8 carries right, 9 carries left
        (1, hold(100, 0)),                         # 10 type 5 starts
        (1, dash(5, 6, 80, 90, 0)),                # 11 type 5: 880
        (1, hold(100, 0)),                         # 12 type 4 starts
        (1, dash(13, 12, 90, 80, 0)),              # 13 type 4: 2250
        (1, hold(100, 2)),                         # 14 type 6 starts
        (-1, dash(10, 10, 100, 90, 2)),            # 15 type 6 waits
        (1, [(100, 0, 3, 0, 0)] * 20),             # 16 type 6 holds the player: 2000
    ]
    return sheet(seqs, [hazard, walker, catcher, holding]), [(0, 0, 16, 16), (0, 0, 24, 20), (0, 0, 20, 20)]


def goal_sheet():
    """11264: the launcher (type 0) and the goal (type 3)."""
    groups = [([(0, 0, -20)], []), ([(0, 0, -20), (2, 12, -50)], []),
              ([(1, 0, -30)], [(0, -30, 70, 30)]), ([(1, 0, -30), (2, 32, -60)], [])]
    launch = [(40, 0, 0 if k < 21 else 1, 0, 0) for k in range(45)]
    seqs = [(1, hold(100, 0)), (1, launch), (-1, hold(500, 2)),
            (1, [(100, 0, 2, 0, 0)] * 13), (1, [(100, 0, 3, 0, 0)] * 21)]
    return sheet(seqs, groups), [(0, 0, 30, 20), (0, 0, 70, 30), (0, 0, 6, 30)]


def pickup_sheet():
    """0x3400: a dollar waiting on its platform (with its box), and collected."""
    groups = [([(0, 40, -12)], [(38, 8, 14, 14)]), ([(0, 40, -12)], [])]
    seqs = [(-1, hold(500, 0)), (1, path(8, 60, 0, -40, 1))]
    return sheet(seqs, groups), [(0, 0, 10, 10)]


def end_sheet():
    """17409: the level-end sprite, sequence 0."""
    groups = [([(0, 58, 0)], []), ([(0, 58, -6)], [])]
    seqs = [(-1, [(200, 0, 0, 0, 0), (200, 0, 1, 0, 0)])]
    return sheet(seqs, groups), [(0, 0, 60, 20)]


def picture_for(records, rgb):
    return png(max(r[2] for r in records), max(r[3] for r in records), rgb)


# ---- text data -------------------------------------------------------------------------------

def strings():
    table = {}
    with open(os.path.join(HERE, "strings.txt"), encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if line and not line.startswith("#"):
                index, text = line.split(":", 1)
                table[int(index)] = text.strip().replace("\\n", "\n")
    out = struct.pack(">H", max(table) + 1)
    for i in range(max(table) + 1):
        data = table.get(i, "").encode("utf-8")
        out += struct.pack(">h", len(data)) + data
    return out


def levels():
    """levels.txt: 'level N', then P (platform), E (enemy) and K (pickup) rows of fields."""
    result, current = {}, None
    with open(os.path.join(HERE, "levels.txt")) as f:
        for line in f:
            words = line.split("#")[0].split()
            if not words:
                continue
            if words[0] == "level":
                current = result.setdefault(int(words[1]), {"P": [], "E": [], "K": []})
            else:
                current[words[0]].append([int(w) for w in words[1:]])
    table = lambda rows, width: bytes([len(rows)]) + b"".join(
        struct.pack(">%dh" % width, *(row + [0] * (width - len(row)))) for row in rows)
    return {n: (table(l["P"], 9), table(l["E"], 8), table(l["K"], 4)) for n, l in result.items()}


def main(out_dir):
    os.makedirs(out_dir, exist_ok=True)
    wall = [(0, 0, 26, 204)]
    blocks = {
        1: [tiles(0x40A, wall), png(124, 204, (120, 180, 230)), png(120, 40, (196, 37, 43)),
            png(120, 40, (240, 200, 60)), png(176, 204, (149, 19, 22)), png(8, 6, (255, 255, 255)),
            png(100, 60, (196, 37, 43)), b"", b"", png(8, 6, (255, 255, 255)),
            picture_for(wall, (90, 60, 40))],
        2: [tiles(0, []), tiles(0, []), tiles(0, [])],  # fonts: no glyphs, the system font draws
        3: [strings()],
    }
    lv = levels()
    blocks[4] = [b""] + [lv[n][1] for n in range(10)]
    blocks[7] = [lv[n][0] for n in range(10)]
    blocks[12] = [lv[n][2] for n in range(10)]
    for number, (data, records), rgb in [(9, enemy_sheet(), (200, 40, 40)),
                                         (15, enemy_sheet(), (150, 50, 170)),
                                         (11, goal_sheet(), (40, 150, 60)),
                                         (13, pickup_sheet(), (250, 210, 40))]:
        base = number << 10
        blocks[number] = [data, tiles(base + 2, records), picture_for(records, rgb)]
    (player, player_tiles), (end, end_tiles) = player_sheet(), end_sheet()
    blocks[17] = [player, end, tiles(0x4404, player_tiles), tiles(0x4405, end_tiles),
                  picture_for(player_tiles, (70, 40, 20)), picture_for(end_tiles, (255, 255, 255))]
    for number, resources in blocks.items():
        with open(os.path.join(out_dir, "RP%d.rp" % number), "wb") as f:
            f.write(block(resources))


if __name__ == "__main__":
    main(sys.argv[1])
