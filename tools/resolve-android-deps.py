#!/usr/bin/env python3
"""Resolve the transitive closure of Android (AAR) dependencies the way Gradle would
(highest version wins, [x] / [x,x] ranges taken as x), using only Maven to fetch POMs,
and rewrite the block between the BEGIN/END markers in pom.xml with a flat list of
dependencies (type aar where the POM says so), each with exclusions *:*.
Usage: tools/resolve-android-deps.py   (reads android-deps.txt: G:A:V per line, # comments;
        lines 'pin G:A:V' force a version; lines 'skip G:A' drop an artifact)"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET
HERE = os.path.dirname(os.path.abspath(__file__)); ROOT = os.path.dirname(HERE)
REPO = os.environ.get("M2_REPO", os.path.expanduser("~/.m2/repository"))  # set M2_REPO if -Dmaven.repo.local is used
NS = "{http://maven.apache.org/POM/4.0.0}"

def vkey(v):
    parts = re.split(r"[.\-]", v)
    out = []
    for p in parts:
        if p.isdigit(): out.append((2, int(p), ""))
        else:
            q = p.lower()
            rank = 0 if q.startswith(("alpha", "beta", "rc", "dev", "m")) else 1
            out.append((rank, 0, q))
    return out + [(1, 0, "")]  # a release sorts above its pre-releases

def norm(v):
    v = v.strip()
    m = re.fullmatch(r"\[([^,\]]+)(,\s*\1)?\]", v)
    if m: return m.group(1)
    if v.startswith(("[", "(")):  # a real range: take its lower bound
        return v.strip("[(").split(",")[0].strip() or v
    return v

def pom_path(g, a, v):
    return os.path.join(REPO, g.replace(".", "/"), a, v, f"{a}-{v}.pom")

def fetch_poms(gavs):
    missing = [x for x in gavs if not os.path.exists(pom_path(*x))]
    if not missing: return
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type>"
                   "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
                   for g, a, v in missing)
    with tempfile.TemporaryDirectory() as d:
        open(os.path.join(d, "pom.xml"), "w").write(
            '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
            f'<groupId>tmp</groupId><artifactId>tmp</artifactId><version>1</version><dependencies>{deps}</dependencies></project>')
        r = subprocess.run(["mvn", "-q", "-B", "dependency:resolve"], cwd=d, capture_output=True, text=True)
    for x in missing:
        if not os.path.exists(pom_path(*x)):
            sys.exit(f"POM not served: {':'.join(x)}\n{r.stdout[-2000:]}")

def read_pom(g, a, v):
    root = ET.parse(pom_path(g, a, v)).getroot()
    pk = root.findtext(NS + "packaging") or "jar"
    props = {"project.version": v, "pom.version": v, "project.groupId": g}
    for p in root.findall(f"{NS}properties/*"): props[p.tag.replace(NS, "")] = p.text or ""
    sub = lambda s: re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s or "")
    deps = []
    for d in root.findall(f"{NS}dependencies/{NS}dependency"):
        scope = d.findtext(NS + "scope") or "compile"
        if scope not in ("compile", "runtime") or (d.findtext(NS + "optional") or "") == "true": continue
        dv = sub(d.findtext(NS + "version"))
        if not dv or "${" in dv: print(f"  ! {g}:{a}:{v}: no usable version for {d.findtext(NS+'artifactId')}", file=sys.stderr); continue
        deps.append((sub(d.findtext(NS + "groupId")), sub(d.findtext(NS + "artifactId")), norm(dv), d.findtext(NS + "type") or ""))
    return pk, deps

def main():
    roots, pins, skips = [], {}, set()
    for line in open(os.path.join(HERE, "android-deps.txt")):
        line = line.split("#")[0].strip()
        if not line: continue
        if line.startswith("pin "): g, a, v = line[4:].strip().split(":"); pins[(g, a)] = v  # a may be *
        elif line.startswith("skip "): skips.add(tuple(line[5:].strip().split(":")))
        else: roots.append(tuple(line.split(":")))
    best = {}        # (g,a) -> version (highest seen)
    info = {}        # (g,a,v) -> (packaging, deps)
    pin = lambda g, a, v: pins.get((g, a), pins.get((g, "*"), v))
    for g, a, v in roots: best[(g, a)] = pin(g, a, v)
    changed = True
    while changed:
        changed = False
        todo = [(g, a, v) for (g, a), v in best.items() if (g, a, v) not in info]
        fetch_poms(todo)
        for gav in todo: info[gav] = read_pom(*gav)
        for (g, a), v in list(best.items()):
            for dg, da, dv, _ in info[(g, a, v)][1]:
                if (dg, da) in skips: continue
                dv = pin(dg, da, dv)
                cur = best.get((dg, da))
                if cur is None or vkey(dv) > vkey(cur):
                    best[(dg, da)] = dv; changed = True
        # drop nodes no longer reachable is unnecessary for a monotone 'highest wins' closure
    lines = []
    for (g, a), v in sorted(best.items()):
        pk, _ = info[(g, a, v)]
        if pk == "pom": continue  # KMP root modules etc.: metadata only
        t = "<type>aar</type>" if pk == "aar" else ""
        lines.append(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}"
                     "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
    pom = open(os.path.join(ROOT, "pom.xml")).read()
    b, e = "<!-- BEGIN android-deps (generated by tools/resolve-android-deps.py) -->", "<!-- END android-deps -->"
    i, j = pom.index(b) + len(b), pom.index(e)
    pom = pom[:i] + "\n" + "\n".join(lines) + "\n    " + pom[j:]
    open(os.path.join(ROOT, "pom.xml"), "w").write(pom)
    print(f"{len(lines)} artifacts written to pom.xml", file=sys.stderr)
    for (g, a), v in sorted(best.items()): print(f"{g}:{a}:{v}:{info[(g,a,v)][0]}")
    groups = {}
    for (g, a), v in best.items(): groups.setdefault(g, set()).add(v)
    for g, vs in sorted(groups.items()):
        if len(vs) > 1: print(f"  note: {g} has several versions {sorted(vs, key=vkey)}: Gradle may align them; pin if needed", file=sys.stderr)

main()
