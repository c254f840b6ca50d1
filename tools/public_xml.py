#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml (and values/ids.xml) so that aapt gives every resource
that res/ defines the id that the first commit's R.java holds. Run from the project's root after
adding or removing a resource."""
import glob, os, re

R = "src/main/java/com/garrenor/joke/R.java"
RES = "src/main/res"

ids, cur = {}, None
for line in open(R, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        cur = m.group(1)
        continue
    m = re.match(r"\s*public static final int (\w+) = (0x[0-9a-f]+);", line)
    if m and cur != "styleable":
        ids.setdefault(cur, {})[m.group(1)] = m.group(2)

defined = {}
for d in os.listdir(RES):
    kind = d.split("-")[0]
    for f in glob.glob(os.path.join(RES, d, "*")):
        name = os.path.basename(f).split(".")[0]
        if kind != "values":
            defined.setdefault(kind, set()).add(name)
            continue
        if name in ("public", "ids"):
            continue
        text = open(f, encoding="utf-8").read()
        for tag, rname in re.findall(r"<(string|color|style|dimen|string-array|integer-array|array|attr|declare-styleable)\s[^>]*?name=\"([^\"]+)\"", text):
            if tag == "declare-styleable":
                continue
            kind2 = {"string-array": "array", "integer-array": "array"}.get(tag, tag)
            defined.setdefault(kind2, set()).add(rname)
        for t, rname in re.findall(r"<item\s+type=\"(\w+)\"\s+name=\"([^\"]+)\"", text):
            defined.setdefault(t, set()).add(rname)

with open(os.path.join(RES, "values", "ids.xml"), "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for n in sorted(ids["id"]):
        out.write('    <item type="id" name="%s"/>\n' % n)
    out.write("</resources>\n")
defined["id"] = set(ids["id"])

with open(os.path.join(RES, "values", "public.xml"), "w") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind in sorted(defined):
        for n in sorted(defined[kind]):
            key = n.replace(".", "_")
            if key not in ids.get(kind, {}):
                raise SystemExit("%s/%s is not in R.java" % (kind, n))
            out.write('    <public type="%s" name="%s" id="%s"/>\n' % (kind, n, ids[kind][key]))
    out.write("</resources>\n")
