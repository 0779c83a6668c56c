#!/usr/bin/env python3
"""Stand-in for the cloud sync server: a small working replacement for the routes the app's
SyncClient calls, storing files under --root/<namespace>/<path>. Every route needs
`Authorization: Bearer <--token>` (else 401).

  GET    /api/sync/manifest?ns=NS     -> {"ns":NS,"files":[{"path","size","sha1","mtime"}]}
  GET    /api/sync/namespaces         -> {"namespaces":[...]}
  GET    /api/sync/data/NS/PATH       -> the file's bytes
  POST   /api/sync/upload             JSON {"namespace","base_path","path","size","sha1",
                                      "content_base64"} -> stored at NS/base_path/path
  DELETE /api/sync/sessions/NS/ID     -> removes NS/sessions/ID
`path` in the manifest is relative to the namespace (e.g. sessions/<id>/events.jsonl); mtime is
in whole seconds. Errors answer {"error": "..."}.
"""
import argparse, base64, binascii, hashlib, hmac, json, os, re, shutil, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qs, unquote, urlsplit

NS_RE = re.compile(r"^[a-z0-9][a-z0-9_-]{0,31}$")


class Fail(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code = code


def inside(root, *parts):
    """root joined with the relative parts; refuses anything that leaves root."""
    rel = "/".join(parts)
    segs = rel.split("/")
    if not rel or rel.startswith("/") or "\\" in rel or "\0" in rel or \
            any(s in ("", ".", "..") or s.startswith(".") for s in segs):
        raise Fail(400, "bad path: %r" % rel)
    p = root.joinpath(*segs)
    if not p.resolve().is_relative_to(root.resolve()):
        raise Fail(400, "bad path: %r" % rel)
    return p


def sha1_of(p):
    h = hashlib.sha1()
    with open(p, "rb") as f:
        for b in iter(lambda: f.read(65536), b""):
            h.update(b)
    return h.hexdigest()


class Handler(BaseHTTPRequestHandler):
    root, token = None, None

    def reply(self, code, body, ctype="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        if code == 401:
            self.send_header("WWW-Authenticate", "Bearer")
        self.end_headers()
        self.wfile.write(body)

    def handle_any(self, routes):
        # The body is read first, so an error reply never leaves it unread on the socket.
        self.body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            got = self.headers.get("Authorization", "")
            if not hmac.compare_digest(got.encode(), ("Bearer " + self.token).encode()):
                raise Fail(401, "missing or wrong bearer token")
            url = urlsplit(self.path)
            parts = [unquote(s) for s in url.path.split("/")]
            # http.server collapses a leading "//" in self.path; the request line keeps it, and a
            # real server has no route at //api/... (what a client's untrimmed "url/" would send).
            raw = self.requestline.split()[1]
            if raw.startswith("//") or \
                    parts[:3] != ["", "api", "sync"] or len(parts) < 4 or parts[3] not in routes:
                raise Fail(404, "no route %s %s" % (self.command, raw))
            routes[parts[3]](parts[4:], parse_qs(url.query))
        except Fail as e:
            self.reply(e.code, {"error": str(e)})
        except Exception as e:  # keep the server up; tell the client
            self.reply(500, {"error": "%s: %s" % (type(e).__name__, e)})

    def ns_dir(self, ns):
        if not isinstance(ns, str) or not NS_RE.match(ns):
            raise Fail(400, "bad namespace: %r" % (ns,))
        return self.root / ns

    def do_GET(self):
        self.handle_any({"manifest": self.manifest, "namespaces": self.namespaces,
                         "data": self.data})

    def do_POST(self):
        self.handle_any({"upload": self.upload})

    def do_DELETE(self):
        self.handle_any({"sessions": self.delete_session})

    def manifest(self, rest, q):
        if rest or "ns" not in q:
            raise Fail(400, "usage: GET /api/sync/manifest?ns=NS")
        base = self.ns_dir(q["ns"][0])
        files = []
        for p in sorted(base.rglob("*")) if base.is_dir() else []:
            rel = p.relative_to(base).as_posix()
            if p.is_file() and not any(s.startswith(".") for s in rel.split("/")):
                st = p.stat()
                files.append({"path": rel, "size": st.st_size, "sha1": sha1_of(p),
                              "mtime": int(st.st_mtime)})
        self.reply(200, {"ns": base.name, "files": files})

    def namespaces(self, rest, q):
        if rest:
            raise Fail(404, "no such route")
        names = sorted(p.name for p in self.root.iterdir() if p.is_dir() and NS_RE.match(p.name))
        self.reply(200, {"namespaces": names})

    def data(self, rest, q):
        if len(rest) < 2:
            raise Fail(400, "usage: GET /api/sync/data/NS/PATH")
        p = inside(self.ns_dir(rest[0]), *rest[1:])
        if not p.is_file():
            raise Fail(404, "not found: %s" % "/".join(rest))
        self.reply(200, p.read_bytes(), "application/octet-stream")

    def upload(self, rest, q):
        try:
            body = json.loads(self.body or b"null")
            assert isinstance(body, dict)
            data = base64.b64decode(body["content_base64"], validate=True)
            base, rel = body["base_path"], body["path"]
            assert isinstance(base, str) and isinstance(rel, str)
        except (ValueError, AssertionError, KeyError, TypeError, binascii.Error) as e:
            raise Fail(400, "upload needs JSON namespace, base_path, path, content_base64 (%s)" % e)
        dest = inside(self.ns_dir(body.get("namespace")), *(base.split("/") + rel.split("/")))
        sha = hashlib.sha1(data).hexdigest()
        if body.get("size", len(data)) != len(data) or str(body.get("sha1", sha)).lower() != sha:
            raise Fail(400, "size or sha1 does not match the content")
        dest.parent.mkdir(parents=True, exist_ok=True)
        tmp = dest.with_name("." + dest.name + ".tmp")
        tmp.write_bytes(data)
        os.replace(tmp, dest)
        self.reply(200, {"ok": True, "path": base + "/" + rel, "size": len(data), "sha1": sha,
                         "mtime": int(dest.stat().st_mtime)})

    def delete_session(self, rest, q):
        if len(rest) != 2:
            raise Fail(400, "usage: DELETE /api/sync/sessions/NS/ID")
        d = inside(self.ns_dir(rest[0]), "sessions", rest[1])
        if not d.is_dir():
            raise Fail(404, "no session %s in %s" % (rest[1], rest[0]))
        count = sum(1 for p in d.rglob("*") if p.is_file())
        shutil.rmtree(d)
        self.reply(200, {"ok": True, "deleted": rest[1], "files": count})


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=0, help="TCP port on 127.0.0.1 (0 = a free one)")
    ap.add_argument("--root", required=True, help="folder the files are stored in")
    ap.add_argument("--token", required=True, help="the bearer token every request must carry")
    a = ap.parse_args()
    Handler.root = Path(a.root).resolve()
    Handler.root.mkdir(parents=True, exist_ok=True)
    Handler.token = a.token
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("listening on %d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
