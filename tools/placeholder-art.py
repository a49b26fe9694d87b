#!/usr/bin/env python3
"""Writes plain placeholder art for missing drawables: one solid circle per name, 48x48 PNG,
in a colour taken from the name (names with a white marker: _w, _w2, white -> white); a step
banner (icon_step1, icon_step2 ...) is a solid 240x40 bar.
Usage: python3 tools/placeholder-art.py icon_a icon_b ...  (into src/main/res/drawable)"""
import colorsys, hashlib, os, re, struct, sys, zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'res', 'drawable')


def colour(name):
    if re.search(r'(_w\d*$|_w\d*_|white)', name):
        return (255, 255, 255)
    h = int(hashlib.md5(name.encode()).hexdigest()[:4], 16) / 0xFFFF
    return tuple(int(c * 255) for c in colorsys.hsv_to_rgb(h, 0.65, 0.8))


def png(name, size=48):
    r, g, b = colour(name)
    banner = re.match(r'icon_step\d+$', name)
    width, height = (240, 40) if banner else (size, size)
    rows = b''
    for y in range(height):
        row = b'\0'
        for x in range(width):
            inside = banner or (x - size / 2 + 0.5) ** 2 + (y - size / 2 + 0.5) ** 2 <= (size / 2 - 2) ** 2
            row += bytes((r, g, b, 255 if inside else 0))
        rows += row
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


for n in sys.argv[1:]:
    path = os.path.join(OUT, n + '.png')
    if not os.path.exists(path):
        with open(path, 'wb') as f:
            f.write(png(n))
