#!/usr/bin/env python3
"""Rewrites build/excluded.txt: the first-commit (and new) source files that don't compile yet, each with its reason.

Compiles the .kt files (kotlinc, with the .java files as sources) and then every .java file of src/main/java with
stubs/ and R (javac, all errors), drops the files that have errors, and repeats until the rest compiles. Lines whose
reason doesn't start with "compile:" are kept as they are (files left out by hand: duplicates, repeats).
Needs one `mvn -DskipTests compile` first (for R, the libraries and target/classpath.txt).
Usage: build/compute-excluded.py [--write] [--once] [--java-only] [--errors FILE] [--keep-going] [--from-list]
  --write: rewrite build/excluded.txt (else only report);  --once: one round over all files;
  --java-only: leave the Kotlin files out;  --errors FILE: write that round's compiler output to FILE;
  --from-list: start from the files that build/excluded.txt has in the build, not from all files.
"""
import os, re, subprocess, sys, tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
os.chdir(ROOT)
SRC = "src/main/java"
ERR = re.compile(r"^(.*?\.(?:java|kt)):(\d+):(?:\d+:)? error: (.*)$")
M2 = os.path.expanduser("~/.m2/repository/org/jetbrains/")
KOTLINC = ["kotlin/kotlin-compiler-embeddable/2.2.21/kotlin-compiler-embeddable-2.2.21.jar",
           "kotlin/kotlin-stdlib/2.2.21/kotlin-stdlib-2.2.21.jar",
           "kotlin/kotlin-script-runtime/2.2.21/kotlin-script-runtime-2.2.21.jar",
           "kotlin/kotlin-reflect/1.6.10/kotlin-reflect-1.6.10.jar",
           "kotlin/kotlin-daemon-embeddable/2.2.21/kotlin-daemon-embeddable-2.2.21.jar",
           "kotlinx/kotlinx-coroutines-core-jvm/1.8.0/kotlinx-coroutines-core-jvm-1.8.0.jar",
           "annotations/13.0/annotations-13.0.jar", "intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar"]


def read_list():
    manual = {}
    for line in open("build/excluded.txt", encoding="utf-8"):
        if not line.strip() or line.startswith("#"):
            continue
        path, _, reason = line.rstrip("\n").partition("\t")
        if not reason.startswith("compile:"):
            manual[path] = reason
    return manual


def files(root, ext):
    out = []
    for d, _, fs in os.walk(root):
        out += [os.path.relpath(os.path.join(d, f), root) for f in fs if f.endswith(ext)]
    return sorted(out)


def parse(text):
    errs = {}
    if "--errors" in sys.argv:
        with open(sys.argv[sys.argv.index("--errors") + 1], "a") as f:
            f.write(text)
    last = None
    for line in text.splitlines():
        m = ERR.match(line)
        if m:
            last = errs.setdefault(os.path.relpath(m.group(1), ROOT), [])
            last.append(m.group(3))
        elif last and line.strip().startswith("symbol:") and last[-1] == "cannot find symbol":
            last[-1] += ": " + line.split(":", 1)[1].strip()
    return errs


def kotlinc(sources, classpath, out):
    subprocess.run(["rm", "-rf", out])
    with tempfile.NamedTemporaryFile("w", suffix=".args", delete=False) as f:
        f.write("\n".join('"%s"' % s for s in sources))
    cmd = ["java", "-Xmx4g", "-cp", ":".join(M2 + j for j in KOTLINC), "org.jetbrains.kotlin.cli.jvm.K2JVMCompiler",
           "-no-stdlib", "-no-reflect", "-nowarn", "-jvm-target", "1.8", "-Xnullability-annotations=@android.annotation:warn", "-cp", classpath, "-d", out, "@" + f.name]
    r = subprocess.run(cmd, capture_output=True, text=True)
    os.unlink(f.name)
    return parse(r.stderr + r.stdout)


def javac(sources, classpath):
    out = tempfile.mkdtemp(prefix="javac-")
    with tempfile.NamedTemporaryFile("w", suffix=".args", delete=False) as f:
        f.write("\n".join('"%s"' % s for s in sources))
    cmd = ["javac", "-J-Xmx4g", "-d", out, "-cp", classpath, "-proc:none", "-nowarn", "-encoding", "UTF-8",
           "-source", "8", "-target", "8", "-Xmaxerrs", "1000000", "-XDshould-stop.ifError=FLOW", "@" + f.name]
    r = subprocess.run(cmd, capture_output=True, text=True)
    subprocess.run(["rm", "-rf", out, f.name])
    return parse(r.stderr)


def main():
    manual = read_list()
    # The .aar libraries' classes, not target/classes: that also holds the project's classes of the last build
    aar = sorted(os.path.join(d, f) for d, _, fs in os.walk("target/aar-x") for f in fs if f.endswith(".jar"))
    cp = ":".join([open("target/classpath.txt").read().strip()] + aar)
    extra = ["stubs/" + p for p in files("stubs", ".java")] + \
            ["target/generated-sources/r/" + p for p in files("target/generated-sources/r", ".java")]
    java = [p for p in files(SRC, ".java") if p not in manual]
    kotlin = [] if "--java-only" in sys.argv else [p for p in files(SRC, ".kt") if p not in manual]
    reasons = {}
    cand = set(java) | set(kotlin)
    if "--from-list" in sys.argv:  # start from the files that the list has in the build (a shorter run)
        listed = set(l.split("\t")[0] for l in open("build/excluded.txt", encoding="utf-8") if not l.startswith("#"))
        reasons = {p: "compile: " + r.split("compile: ", 1)[1].rstrip("\n") for p, r in
                   (l.split("\t", 1) for l in open("build/excluded.txt", encoding="utf-8") if "\tcompile: " in l)}
        cand -= listed
    kout = tempfile.mkdtemp(prefix="kotlinc-")
    while True:
        kt = sorted(p for p in cand if p.endswith(".kt"))
        javas = [SRC + "/" + p for p in sorted(cand) if p.endswith(".java")]
        errs = kotlinc([SRC + "/" + p for p in kt] + javas + extra, cp, kout) if kt else {}
        if not [p for p in errs if p.endswith(".kt")] or "--once" in sys.argv:
            errs.update(javac(javas + extra, cp + ":" + kout))
        bad = {p[len(SRC) + 1:]: e for p, e in errs.items() if p.startswith(SRC + "/")}
        other = {p: e for p, e in errs.items() if not p.startswith(SRC + "/")}
        for p, e in other.items():
            print("error outside src/main/java:", p, e[0], file=sys.stderr)
        if other and "--keep-going" not in sys.argv:
            sys.exit(1)
        print("round: %d files, %d with errors (%d .kt)" % (len(cand), len(bad), len([p for p in bad if p.endswith(".kt")])),
              file=sys.stderr)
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
        for p in sorted(set(manual) | set(reasons)):
            f.write("%s\t%s\n" % (p, manual.get(p) or reasons.get(p)))
    print("in the build: %d java files; left out: %d" % (len(cand), len(manual) + len(reasons)), file=sys.stderr)


if __name__ == "__main__":
    main()
