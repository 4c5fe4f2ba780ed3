#!/usr/bin/env bash
# The servers for runs on this machine:
#   - supysonic, Debian's real Subsonic server, on 127.0.0.1:4040, with a small sample library
#     (two artists, two albums each, two tagged songs per album, a cover per album) made outside the repository;
#   - stubs/proxy.py, the stand-in for the app's cover and lyrics proxy, on 127.0.0.1:4041.
# Usage: bash stubs/servers.sh start | stop
# State (library, database, logs, process ids) lives in $VELLAREN_SERVERS (default /tmp/vellaren-servers).
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
STATE=${VELLAREN_SERVERS:-/tmp/vellaren-servers}
USER_NAME=${VELLAREN_USER:-alice}
PASSWORD=${VELLAREN_PASSWORD:-sesam}
PY=/usr/bin/python3   # Debian's, which has mediafile and PIL

stop() {
    for pid in "$STATE"/*.pid; do
        [ -f "$pid" ] || continue
        kill "$(cat "$pid")" 2>/dev/null || true
        rm -f "$pid"
    done
}

wait_for() {
    $PY - "$1" <<'EOF'
import sys, time, urllib.request
for _ in range(100):
    try:
        urllib.request.urlopen(sys.argv[1], timeout=2)
        sys.exit(0)
    except Exception as e:
        if getattr(e, "code", None):
            sys.exit(0)
        time.sleep(0.2)
sys.exit("not answering: " + sys.argv[1])
EOF
}

start() {
    if ! command -v supysonic-server >/dev/null || ! command -v lame >/dev/null || ! command -v flac >/dev/null \
            || ! $PY -c "import waitress, mediafile, PIL" 2>/dev/null; then
        apt-get update -q
        apt-get install -y -q supysonic python3-waitress lame flac python3-mediafile python3-pil
    fi
    stop
    rm -rf "$STATE"
    mkdir -p "$STATE/music" "$STATE/cache"

    # the sample library: tones encoded with lame, tagged with mediafile, one solid-colour cover per album
    $PY - "$STATE/music" <<'EOF'
import math, os, struct, subprocess, sys, wave
from mediafile import MediaFile
from PIL import Image

LIBRARY = {
    "Ann Lee": [("First Light", 2019, "#2E7D32", ["Morning Tone", "Open Road"]),
                ("Second Wind", 2021, "#1565C0", ["Blue Hour", "Night Drive"])],
    "Bob Vale": [("Harbour", 2018, "#C62828", ["Low Tide", "Lighthouse"]),
                 ("Hills", 2020, "#F9A825", ["Green Step", "Last Train"])],
}
RATE, SECONDS = 22050, 80
root = sys.argv[1]
pitch = 220.0
for artist, albums in LIBRARY.items():
    for album, year, colour, titles in albums:
        folder = os.path.join(root, artist, album)
        os.makedirs(folder)
        Image.new("RGB", (300, 300), colour).save(os.path.join(folder, "cover.jpg"))
        for track, title in enumerate(titles, 1):
            pitch *= 1.12
            second = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * pitch * i / RATE))) for i in range(RATE))
            wav = os.path.join(folder, "tone.wav")
            with wave.open(wav, "wb") as w:
                w.setnchannels(1)
                w.setsampwidth(2)
                w.setframerate(RATE)
                w.writeframes(second * SECONDS)
            mp3 = os.path.join(folder, "%02d %s.mp3" % (track, title))
            subprocess.run(["lame", "--quiet", "-b", "128", wav, mp3], check=True)
            os.remove(wav)
            tags = MediaFile(mp3)
            tags.title, tags.artist, tags.albumartist, tags.album = title, artist, artist, album
            tags.year, tags.genre, tags.track = year, "Tone", track
            tags.save()
EOF

    cat > "$STATE/supysonic.conf" <<EOF
[base]
database_uri = sqlite:///$STATE/supysonic.db
[webapp]
cache_dir = $STATE/cache
mount_webui = off
mount_api = on
[daemon]
run_watcher = no
[transcoding]
transcoder_mp3_mp3 = lame --quiet --mp3input -b %outrate %srcpath -
decoder_flac = flac -d -c -s %srcpath
encoder_mp3 = lame --quiet -b %outrate - -
default_transcode_target = mp3
EOF
    (
        cd "$STATE"
        export HOME="$STATE"
        supysonic-cli user add "$USER_NAME" -p "$PASSWORD" >/dev/null
        supysonic-cli folder add Music "$STATE/music" >/dev/null
        supysonic-cli folder scan --foreground Music >/dev/null
        # getLyrics would ask an internet site; a closed local port makes that fail at once
        http_proxy=http://127.0.0.1:9 nohup supysonic-server -S waitress -h 127.0.0.1 -p 4040 >server.log 2>&1 &
        echo $! >supysonic.pid
    )
    nohup $PY "$HERE/proxy.py" --port 4041 --subsonic http://127.0.0.1:4040 --user "$USER_NAME" --password "$PASSWORD" \
        --lyrics "$HERE/lyrics" >"$STATE/proxy.log" 2>&1 &
    echo $! >"$STATE/proxy.pid"
    wait_for http://127.0.0.1:4040/rest/ping.view
    wait_for http://127.0.0.1:4041/lyrics

    echo "Subsonic server: http://127.0.0.1:4040  user: $USER_NAME  password: $PASSWORD"
    echo "Proxy stand-in:  http://127.0.0.1:4041  (-Dvellaren.proxy=http://127.0.0.1:4041)"
    echo "Stop with: bash stubs/servers.sh stop"
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
