#!/usr/bin/env python3
"""Rewrites build/excluded.txt: the first-commit (and new) source files that don't compile yet, each with its reason.

Compiles every .java file of src/main/java with stubs/ and R (javac, all errors), drops the files that have errors,
and repeats until the rest compiles. Lines whose reason doesn't start with "compile:" or "kotlin:" are kept as
they are (files left out by hand: duplicates, repeats). Kotlin files stay listed ("kotlin: ...") unless
build/kotlin-included.txt names them. Needs one `mvn -DskipTests compile` first (for R, the libraries and
target/classpath.txt).
Usage: build/compute-excluded.py [--write] [--once] [--errors FILE] [--keep-going]
  --write: rewrite build/excluded.txt (else only report);  --once: one javac round over all files;
  --errors FILE: write that round's errors (file:line: message) to FILE.
"""
import os, re, subprocess, sys, tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(ROOT)
SRC = "src/main/java"
ERR = re.compile(r"^(.*?\.java):(\d+): error: (.*)$")


def read_list():
    manual, kotlin_in = {}, set()
    for line in open("build/excluded.txt", encoding="utf-8"):
        if not line.strip() or line.startswith("#"):
            continue
        path, _, reason = line.rstrip("\n").partition("\t")
        if not (reason.startswith("compile:") or reason.startswith("kotlin:") or reason == "not yet checked"):
            manual[path] = reason
    if os.path.exists("build/kotlin-included.txt"):
        kotlin_in = {l.strip() for l in open("build/kotlin-included.txt") if l.strip() and not l.startswith("#")}
    return manual, kotlin_in


def files(root, ext):
    out = []
    for d, _, fs in os.walk(root):
        out += [os.path.relpath(os.path.join(d, f), root) for f in fs if f.endswith(ext)]
    return sorted(out)


def javac(sources, classpath):
    out = tempfile.mkdtemp(prefix="javac-")
    with tempfile.NamedTemporaryFile("w", suffix=".args", delete=False) as f:
        f.write("\n".join('"%s"' % s for s in sources))
    cmd = ["javac", "-J-Xmx4g", "-d", out, "-cp", classpath, "-proc:none", "-nowarn", "-encoding", "UTF-8",
           "-source", "8", "-target", "8", "-Xmaxerrs", "1000000", "-XDshould-stop.ifError=FLOW", "@" + f.name]
    r = subprocess.run(cmd, capture_output=True, text=True)
    subprocess.run(["rm", "-rf", out, f.name])
    errs = {}
    if "--errors" in sys.argv and not os.path.exists(sys.argv[sys.argv.index("--errors") + 1]):
        with open(sys.argv[sys.argv.index("--errors") + 1], "w") as f:
            f.write(r.stderr)
    for line in r.stderr.splitlines():
        m = ERR.match(line)
        if m:
            errs.setdefault(os.path.relpath(m.group(1), ROOT), []).append(m.group(3))
    return errs


def main():
    manual, kotlin_in = read_list()
    cp = open("target/classpath.txt").read().strip() + ":target/classes"
    extra = ["stubs/" + p for p in files("stubs", ".java")] + \
            ["target/generated-sources/r/" + p for p in files("target/generated-sources/r", ".java")]
    java = [p for p in files(SRC, ".java") if p not in manual]
    kotlin = [p for p in files(SRC, ".kt") if p not in manual]
    reasons = {}
    cand = set(java)
    while True:
        errs = javac([SRC + "/" + p for p in sorted(cand)] + extra, cp)
        bad = {p[len(SRC) + 1:]: e for p, e in errs.items() if p.startswith(SRC + "/")}
        other = {p: e for p, e in errs.items() if not p.startswith(SRC + "/")}
        for p, e in other.items():
            print("error outside src/main/java:", p, e[0], file=sys.stderr)
        if other and "--keep-going" not in sys.argv:
            sys.exit(1)
        print("round: %d files, %d with errors" % (len(cand), len(bad)), file=sys.stderr)
        if not bad or "--once" in sys.argv:
            break
        for p, e in bad.items():
            reasons[p] = "compile: " + e[0][:150]
            cand.discard(p)
    if "--write" not in sys.argv:
        return
    with open("build/excluded.txt", "w", encoding="utf-8") as f:
        f.write("# Source files of src/main/java that are not in the build yet, each with its reason (path<TAB>reason).\n"
                "# 'compile:' lines are rewritten by build/compute-excluded.py (the first javac error that keeps the file\n"
                "# out); other lines are kept by hand.\n")
        for p in sorted(set(manual) | set(reasons) | set(k for k in kotlin if k not in kotlin_in)):
            f.write("%s\t%s\n" % (p, manual.get(p) or reasons.get(p) or "kotlin: not in the Kotlin build yet"))
    print("in the build: %d java files; left out: %d" % (len(cand), len(manual) + len(reasons)), file=sys.stderr)


if __name__ == "__main__":
    main()
