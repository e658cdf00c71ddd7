#!/usr/bin/env python3
"""Stand-in for an OpenAI-style chat-completions service (the real LLM can't be had here).

Usage: ai_stub.py PORT. POST any path with {"messages": [...]}.
- A code task (system message "Task: <task>"): answers a one-line explanation naming the task, then
  the submitted code with explicit type arguments in `new Name<...>(` turned into the diamond `<>`.
- A project request (user message is JSON with "files" and "pom.xml"): answers JSON with one code
  patch per file (the same rewrite) and one dependency change per pom dependency (its last number + 1).
A request it can't read gets HTTP 400.
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DIAMOND = re.compile(r"new(\s+[\w.]+)\s*<(?!>)[^<>()]*(?:<[^<>()]*>[^<>()]*)*>\s*\(")
DEPENDENCY = re.compile(r"<dependency>(.*?)</dependency>", re.S)


def rewrite(code):
    return DIAMOND.subn(r"new\1<>(", code)


def tag(block, name):
    found = re.search(r"<%s>\s*([^<]*?)\s*</%s>" % (name, name), block)
    return found.group(1) if found else None


def project_answer(system, request):
    version = re.search(r"Java (\d+)", system).group(1)
    patches = []
    for path, code in request["files"].items():
        new_code, count = rewrite(code)
        patches.append({"filePath": path, "newContent": new_code,
                        "summary": "Java %s: %d diamond rewrite(s)" % (version, count)})
    changes = []
    for block in DEPENDENCY.findall(request.get("pom.xml", "")):
        group, artifact, old = tag(block, "groupId"), tag(block, "artifactId"), tag(block, "version")
        if not (group and artifact and old and re.search(r"\d", old)):
            continue
        new = re.sub(r"(\d+)(\D*)$", lambda m: str(int(m.group(1)) + 1) + m.group(2), old)
        changes.append({"oldCoordinate": "%s:%s:%s" % (group, artifact, old),
                        "newCoordinate": "%s:%s:%s" % (group, artifact, new),
                        "scope": tag(block, "scope") or "compile"})
    return json.dumps({"codePatches": patches, "dependencyChanges": changes})


def answer(messages):
    system = next(m["content"] for m in messages if m["role"] == "system")
    user = next(m["content"] for m in reversed(messages) if m["role"] == "user")
    try:
        request = json.loads(user)
    except ValueError:
        request = None
    if isinstance(request, dict) and "files" in request:
        return project_answer(system, request)
    task = re.search(r"Task: (.+)", system).group(1).strip()
    code, count = rewrite(user)
    return "%s: %d explicit type argument list(s) replaced by the diamond operator.\n%s" % (task, count, code)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            content = answer(body["messages"])
        except Exception as error:  # anything unreadable in the request
            return self.reply(400, {"error": {"message": "bad request: %r" % error}})
        self.reply(200, {"object": "chat.completion", "model": body.get("model", "stub"),
                         "choices": [{"index": 0, "finish_reason": "stop",
                                      "message": {"role": "assistant", "content": content}}]})

    def reply(self, status, payload):
        data = json.dumps(payload).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
