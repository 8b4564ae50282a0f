#!/usr/bin/env python3
"""Writes the game's data packs src/main/resources/a ... w from the plain
sources beside this file (packs.txt, tables.txt, texts/bankN.txt).
Run from the repository root: python3 data/make_packs.py"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "src", "main", "resources")


def lines(name):
    """Yields the non-empty lines of a source file without comments."""
    with open(os.path.join(HERE, name), encoding="ascii") as f:
        for n, line in enumerate(f, 1):
            line = line.split("#", 1)[0].split()
            if line:
                yield n, line


def pack(chunks):
    """Pack header: u16 LE count of offsets, u32 LE offsets, then the chunks."""
    offsets = [0]
    for c in chunks:
        offsets.append(offsets[-1] + len(c))
    head = struct.pack("<H", len(offsets)) + b"".join(struct.pack("<I", o) for o in offsets)
    return head + b"".join(chunks)


def sprite(anims, palettes, w, h):
    """A blank sprite resource (little-endian), as loadResource reads it: one
    w x h image without pixels; part, sequence, frame and animation k all
    belong together (animation k shows sequence k); one colour per palette."""
    k = anims
    out = bytes(6) + struct.pack("<HBB", 1, w, h)
    out += struct.pack("<H", k) + bytes(4 * k)                 # parts: image 0 at 0,0
    out += struct.pack("<H", k) + struct.pack("<%dH" % k, *range(k))   # sequence starts
    out += struct.pack("<H", k) + bytes(range(k)) + bytes(4 * k)      # frames
    out += struct.pack("<H", k) + struct.pack("<%dH" % k, *range(k))   # animation starts
    out += bytes(2) + struct.pack("<BB", palettes, 1) + struct.pack("<H", 0x0F0F) * palettes
    return out + struct.pack("<HH", 0, 0)                       # header[1]; no pixels


def png():
    """A 1x1 grey PNG."""
    def part(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + part(b"IHDR", struct.pack(">IIBBBBB", 1, 1, 8, 2, 0, 0, 0))
            + part(b"IDAT", zlib.compress(b"\x00\x80\x80\x80", 9)) + part(b"IEND", b""))


def bank(n):
    """Text bank n: the strings, each ended by a zero byte, and the index
    (u16 LE count, then u16 LE end offset of each string)."""
    texts = []
    with open(os.path.join(HERE, "texts", "bank%d.txt" % n), encoding="ascii") as f:
        for line in f:
            line = line.rstrip("\r\n")
            if not line or line.startswith("#"):
                continue
            num, _, text = line.partition(" ")
            if int(num) < len(texts):
                raise ValueError("bank %d: number %s out of order" % (n, num))
            texts += [""] * (int(num) - len(texts)) + [text]
    data, ends = b"", []
    for t in texts:
        data += t.encode("ascii") + b"\0"
        ends.append(len(data))
    return data, struct.pack("<%dH" % (len(ends) + 1), len(ends), *ends)


# Field sizes of the tables (big-endian): b = s8/u8, h = s16/u16, i = s32,
# rb = a u8 count and that many bytes; the number is how many values.
BIG = [("interactionCost", "rb"), ("interactionResult", "rb"), ("favouriteStats", "rb"),
       ("playerAnim", "rb"), ("itemAnim", "rb"), ("actionExtra", "rb"),
       ("startStats", "b16"), ("partner", "b4"), ("healthPerson", "b4"), ("actorAnim", "b6"),
       ("targetAnim", "b6"), ("spriteSub", "i7"), ("spritePack", "b7"), ("itemPack", "b6"),
       ("skipList", "rb"), ("layerFlags", "rb"), ("home", "b4"), ("bed", "i4"),
       ("reminder", "i6"), ("startFriendship", "b24"), ("personPalette", "b6"), ("rankValues", "b8")]


def put(fmt, values):
    """Big-endian values, one format letter each; negative values wrap."""
    assert len(fmt) == len(values), (fmt, values)
    return b"".join(struct.pack(">" + {"b": "B", "h": "H", "i": "I"}[f], v & {"b": 0xFF, "h": 0xFFFF, "i": 0xFFFFFFFF}[f])
                    for f, v in zip(fmt, values))


GOALS = ["gift", "action", "friend", "stat"]


def tables():
    """The 15 chunks of pack w from tables.txt."""
    actions, people, appts, big, subs = [], [], [], {}, {}
    cur = None
    for n, (key, *args) in lines("tables.txt"):
        v = [int(a, 0) for a in args if a not in GOALS]
        if len(v) != {"action": 8, "person": 5, "appointment": 19}.get(key, len(v)):
            raise ValueError("tables.txt line %d: wrong number of values" % n)
        if key == "action":
            actions.append(put("hhbbbbhh", v))
        elif key == "person":
            people.append(put("bbbbb", v))
        elif key == "appointment":
            rec = bytearray(23)
            rec[0:3] = bytes(x & 0xFF for x in v[0:3])
            for k in range(6):
                rec[3 + 2 * k] = v[3 + k] & 0xFF
            for k in range(4):
                rec[15 + 2 * k] = v[9 + k] & 0xFF
            appts.append(bytes(rec) + put("iiiiii", v[13:19]))
        elif key in dict(BIG):
            big[key] = v
        elif key in ("room", "story"):
            cur = subs[v[0]] = {"kind": key, "head": v[1:], "parts": []}
        elif key == "grid":
            cur["parts"].append(put("b" * 9, v))
        elif key == "colors":
            cur["parts"].append(b"".join(b"\0" + put("i", [c]) for c in v))
            cur["items"] = []
        elif key == "item":
            res, x, y, mirror, pal, cdx, cdy, act, block, cx, cy, cw, ch, dyn = v
            cur["items"].append(b"\0" + put("ibbbbbbbb", [res, x, y, mirror, 0, pal, 0, 0, cdx])
                                + put("b", [cdy]) + (put("bb", [1, act]) if act >= 0 else b"\0")
                                + put("bbbbbbbb", [block, cx, cy, cw, ch, dyn, 0, 0]))
        elif key == "path":
            cur.setdefault("paths", []).append(put("bb", [len(v[1:]) // 3, v[0]]) + put("b" * len(v[1:]), v[1:]))
        elif key == "chapter":
            cur["parts"].append({"goals": [], "pairs": []})
        elif key == "goal":
            cur["parts"][-1]["goals"].append(put("ib", [v[0], GOALS.index(args[1])]) + put("b" * len(v[1:]), v[1:]))
        elif key == "pair":
            cur["parts"][-1]["pairs"].append(put("bb", v))
        elif key == "end":
            cur["parts"][-1]["end"] = put("ibb", v[:3]) + put("b" * (len(v) - 2), [len(v) - 3] + v[3:])
        else:
            raise ValueError("tables.txt line %d: unknown %r" % (n, key))
    chunks = [put("b", [len(actions)]) + b"".join(actions), b"".join(people),
              put("h", [len(appts)]) + b"".join(appts)]
    t3 = b""
    for name, f in BIG:
        v = big[name]
        if f == "rb":
            t3 += put("b" * (len(v) + 1), [len(v)] + v)
        else:
            if len(v) != int(f[1:]):
                raise ValueError("tables.txt: %s needs %s values" % (name, f[1:]))
            t3 += put(f[0] * len(v), v)
    chunks.append(t3)
    for sub in range(4, 15):
        s = subs[sub]
        if s["kind"] == "room":
            paths = s.get("paths", [])
            chunks.append(b"".join(s["parts"]) + put("b", [len(s["items"])]) + b"".join(s["items"])
                          + put("b", [len(paths)]) + b"".join(paths))
        else:
            out = put("bb", [len(s["parts"]), s["head"][0]])
            for c in s["parts"]:
                out += put("b", [len(c["goals"])]) + b"".join(c["goals"])
                out += put("b", [len(c["pairs"])]) + b"".join(c["pairs"]) + c["end"]
            chunks.append(out)
    return chunks


def main():
    os.makedirs(OUT, exist_ok=True)
    for n, (name, *items) in lines("packs.txt"):
        chunks = []
        for item in items:
            count, _, item = item.rpartition("*")
            kind, *args = item.split(":")
            if kind == "sprite":
                c = [sprite(*map(int, args))]
            elif kind == "charmap":
                c = [bytes(256)]
            elif kind in ("text", "index"):
                c = [bank(int(args[0]))[kind == "index"]]
            elif kind == "png":
                c = [png()]
            elif kind == "tone":
                c = [bytes([2, 74, 58, 64, 1, 0, 0, 0])]
            elif kind == "tables":
                c = tables()
            else:
                raise ValueError("packs.txt line %d: unknown %r" % (n, item))
            chunks += c * int(count or 1)
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(pack(chunks))


if __name__ == "__main__":
    main()
