#!/usr/bin/env python3
"""Stand-in for the app's cover and lyrics proxy (SubsonicApi.PROXY_BASE), for runs on this machine.

  /cover?key&id        the cover art of that id, fetched from the Subsonic server (getCoverArt)
  /plcover?key&id      the cover of the playlist's first song
  /lyrics?key&artist&title
                       {"status":"ok","syncedLyrics":...,"plain":...} from LYRICS_DIR/"Artist - Title.lrc",
                       {"status":"not_found"} when there is none
A request without the key is refused (403).

Usage: proxy.py --port 4041 --subsonic http://127.0.0.1:4040 --user U --password P --lyrics DIR [--key K]
"""
import argparse
import json
import os
import re
import urllib.parse
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STAMP = re.compile(r"\[\d+:\d+(?:\.\d+)?\]")


def subsonic(args, method, **params):
    params.update(u=args.user, p="enc:" + args.password.encode("utf-8").hex(), v="1.16.1", c="proxy", f="json")
    url = "%s/rest/%s.view?%s" % (args.subsonic.rstrip("/"), method, urllib.parse.urlencode(params))
    with urllib.request.urlopen(url, timeout=30) as reply:
        return reply.headers.get("Content-Type", ""), reply.read()


def lyrics(args, artist, title):
    path = os.path.join(args.lyrics, "%s - %s.lrc" % (artist, title))
    if not os.path.isfile(path):
        return {"status": "not_found"}
    with open(path, encoding="utf-8") as f:
        synced = f.read()
    plain = "\n".join(STAMP.sub("", line).strip() for line in synced.splitlines())
    return {"status": "ok", "syncedLyrics": synced, "plain": plain.strip()}


def make_handler(args):
    class Handler(BaseHTTPRequestHandler):
        def send(self, code, body, content_type):
            self.send_response(code)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def send_json(self, code, obj):
            self.send(code, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

        def cover(self, cover_id):
            content_type, body = subsonic(args, "getCoverArt", id=cover_id)
            if not content_type.startswith("image/"):
                return self.send_json(404, {"status": "not_found"})
            self.send(200, body, content_type)

        def do_GET(self):
            url = urllib.parse.urlparse(self.path)
            query = {k: v[0] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
            if query.get("key") != args.key:
                return self.send_json(403, {"status": "forbidden"})
            try:
                if url.path == "/cover":
                    return self.cover(query.get("id", ""))
                if url.path == "/plcover":
                    _, body = subsonic(args, "getPlaylist", id=query.get("id", ""))
                    entries = json.loads(body)["subsonic-response"].get("playlist", {}).get("entry", [])
                    if not entries or "coverArt" not in entries[0]:
                        return self.send_json(404, {"status": "not_found"})
                    return self.cover(entries[0]["coverArt"])
                if url.path == "/lyrics":
                    return self.send_json(200, lyrics(args, query.get("artist", ""), query.get("title", "")))
                self.send_json(404, {"status": "not_found"})
            except Exception as e:
                self.send_json(502, {"status": "error", "message": str(e)})

    return Handler


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=4041)
    parser.add_argument("--subsonic", default="http://127.0.0.1:4040")
    parser.add_argument("--user", required=True)
    parser.add_argument("--password", required=True)
    parser.add_argument("--lyrics", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "lyrics"))
    parser.add_argument("--key", default="YOUR_PROXY_KEY", help="the key the app sends (SubsonicApi.PROXY_KEY)")
    args = parser.parse_args()
    ThreadingHTTPServer((args.host, args.port), make_handler(args)).serve_forever()


if __name__ == "__main__":
    main()
