#!/usr/bin/env python3
"""Prints how many of the first commit's source files the last build compiled (target/src is what
the compilers were given; the build stops on any error, so after a green build all of it compiled)."""
import os, subprocess

root = subprocess.run(["git", "rev-list", "--max-parents=0", "HEAD"], capture_output=True, text=True).stdout.split()[-1]
first = set(subprocess.run(["git", "ls-tree", "-r", "--name-only", root, "src/main/java"],
                           capture_output=True, text=True).stdout.split("\n")) - {""}
# a first-commit file that was renamed or moved since counts under its new path
renamed = dict(line.split("\t")[1:] for line in subprocess.run(
    ["git", "diff", "-M", "--name-status", "--diff-filter=R", root, "HEAD", "--", "src/main/java"],
    capture_output=True, text=True).stdout.splitlines())
first = {renamed.get(path, path) for path in first}
built = set()
for d, _, files in os.walk("target/src"):
    for f in files:
        built.add("src/main/java/" + os.path.relpath(os.path.join(d, f), "target/src"))
print(f"first-commit source files in the build: {len(first & built)} of {len(first)}"
      f" ({len(built - first)} added files also built)")
