#!/usr/bin/env python3
"""Stand-ins for the two servers the app talks to. Neither can be had here (Python 3, stdlib only).

panel     https://api.control.example/api/native.php, on 127.0.0.1:443
          Stands in for the maker's control panel (OwiApp: one JSON POST per call). It knows
          devices by device_id (first secret seen is kept, a wrong one gets 403), gives each a
          display code, records requests, trials, reports and wishes, and serves branding, promos,
          platforms, messages, the update offer, EPG, title updates and the second list from
          panel.json. It is the licence check: its state is "pending", or "expired" once a trial
          has run out; it never answers "active" and hands out no provider line. panel.json's
          "curation" is what an active device would get with its line: never sent, tests feed it.
          Also GET /files/<name> (the update file) and GET /img/<rrggbb>-<w>x<h>.png (plain art).
provider  https://provider.example:8443, on 127.0.0.1:8443
          Stands in for an Xtream-style content provider: /player_api.php checks username and
          password against provider.json's lines (401 otherwise) and answers the catalogue
          actions; /live|movie|series/<user>/<pass>/<id>.<ext> serves the small files in media/
          (404 for an unknown id, a wrong extension, a wrong line, or an entry marked _missing).

media/ was made once with ffmpeg: 2 s of testsrc 160x90 with a sine tone (live.ts H.264/AAC,
clip.mp4 H.264/AAC, clip.avi MPEG-4/MP3); files/ holds the update file the panel offers.
Keys starting with "_" in the data files are the stand-ins' own and never sent; "_age_days"
becomes "added" (epoch seconds) counted from the start.
Run: python3 standins.py [WORK_DIR]   (or $OWI_STANDIN_DIR; default a fresh temp dir). WORK_DIR
gets state.json (devices, read on each call) and panel.log (reports and wishes, JSON lines).
Prints READY once both listen; exits when its stdin closes. Host names resolve through the
hosts file beside it; cert.pem/key.pem are self-signed for both names (trust.p12 holds the cert).
"""
import hashlib, json, os, re, ssl, struct, sys, tempfile, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
def load(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f: return json.load(f)
PANEL, PROVIDER = load("panel.json"), load("provider.json")
WORK = (sys.argv[1] if len(sys.argv) > 1 else os.environ.get("OWI_STANDIN_DIR")) or tempfile.mkdtemp(prefix="owi-standins-")
os.makedirs(WORK, exist_ok=True)
STATE, LOG = os.path.join(WORK, "state.json"), os.path.join(WORK, "panel.log")
STARTED, LOCK = int(time.time()), threading.Lock()
TLS = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
TLS.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))
CODE_LETTERS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"   # no 0/O, 1/I/L to dictate
TYPES = {"mp4": "video/mp4", "avi": "video/x-msvideo", "ts": "video/mp2t", "png": "image/png",
         "m3u8": "application/vnd.apple.mpegurl", "apk": "application/vnd.android.package-archive"}

class Refused(Exception):
    def __init__(self, status, text): super().__init__(text); self.status = status

def public(entry):
    """An entry as sent: own keys dropped, _age_days turned into added."""
    out = {k: v for k, v in entry.items() if not k.startswith("_")}
    if "_age_days" in entry: out["added"] = str(STARTED - int(entry["_age_days"] * 86400))
    return out

def find(entries, key, value):
    return next((e for e in entries if str(e[key]) == value), None)

def png(color, width, height):
    """A solid-colour PNG, the stand-ins' only art."""
    def chunk(tag, data): return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    rows = (b"\x00" + bytes.fromhex(color) * width) * height
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))

def read(path):
    with open(path, "rb") as f: return f.read()

# ---- panel ------------------------------------------------------------------------------------

UPDATE_FILE = read(os.path.join(HERE, "files", PANEL["update"]["file"]))

def display_code(device_id, devices):
    taken = {d["code"] for d in devices.values()}
    for n in range(100):
        digest = hashlib.sha256(("%s:%d" % (device_id, n)).encode()).digest()
        code = "".join(CODE_LETTERS[b % len(CODE_LETTERS)] for b in digest[:6])
        if code not in taken: return code

def trial_offered(dev, devices):
    """One trial per device and per phone."""
    used = {d.get("digits") for d in devices.values() if "trial_start" in d}
    return "trial_start" not in dev and dev.get("digits") not in used

def state_of(dev):
    ran_out = "trial_start" in dev and time.time() >= dev["trial_start"] + PANEL["trial_minutes"] * 60
    return "expired" if ran_out else "pending"

def activation(dev, devices):
    act = {"submitted": "digits" in dev, "display": dev["code"], "qr": [PANEL["web"], dev["code"]],
           "trial": trial_offered(dev, devices)}
    if "digits" in dev:
        text = quote(PANEL["whatsapp_text"].format(code=dev["code"]))
        act.update(name=dev["name"], whatsapp="https://wa.me/%s?text=%s" % (PANEL["seller_phone"], text))
    return act

def do_state(req, dev, devices):
    upd = PANEL["update"]
    return {"state": state_of(dev), "server_time": int(time.time()), "lease_seconds": PANEL["lease_seconds"],
            "activation": activation(dev, devices), "branding": PANEL["branding"], "promos": PANEL["promos"],
            "platforms": PANEL["platforms"], "adult": PANEL["adult"],
            "messages": [dict(public(m), created_at=STARTED - m["_age_minutes"] * 60) for m in PANEL["messages"]],
            "update": {"code": upd["code"], "name": upd["name"], "notes": upd["notes"], "required": upd["required"],
                       "url": "https://api.control.example/files/" + quote(upd["file"]),
                       "size": len(UPDATE_FILE), "sha256": hashlib.sha256(UPDATE_FILE).hexdigest()}}

def do_request(req, dev, devices):
    # The same checks as PhoneFormat.cleanName/nameValid/phoneValid.
    name = re.sub(r"\s+", " ", str(req.get("name", "")).strip(), flags=re.ASCII)
    digits = re.sub(r"\D", "", str(req.get("phone", "")), flags=re.ASCII)
    if not 2 <= len(name) <= 120 or re.search(r"[\x00-\x1f<>]", name) or not 8 <= len(digits) <= 15:
        raise Refused(400, "Nombre o teléfono inválido")
    dev.update(name=name, phone=str(req["phone"]).strip(), digits=digits, requested_at=int(time.time()))
    return {"activation": activation(dev, devices)}

def do_trial(req, dev, devices):
    if "digits" not in dev: raise Refused(400, "Primero envía tu solicitud")
    if not trial_offered(dev, devices): raise Refused(400, "La prueba ya se usó en este equipo o teléfono")
    dev["trial_start"] = int(time.time())
    return {"ok": True, "ends": dev["trial_start"] + PANEL["trial_minutes"] * 60}

def do_epg(req, dev, devices):
    guide = PANEL["epg"].get(str(req.get("stream_id", "")), {"channel": "", "programmes": []})
    start, programmes = int(time.time()) // 3600 * 3600, []
    for p in guide["programmes"]:
        stop = start + p["minutes"] * 60
        programmes.append(dict({k: v for k, v in p.items() if k != "minutes"}, start=start, stop=stop))
        start = stop
    return {"channel": guide["channel"], "programmes": programmes}

def do_log(req, dev, devices):
    fields = ("stream_id", "name", "kind") if req["action"] == "report" else ("text",)
    line = {k: str(req.get(k, "")).strip() for k in fields}
    if not line[fields[0]]: raise Refused(400, "Falta " + fields[0])
    with open(LOG, "a", encoding="utf-8") as f:
        f.write(json.dumps(dict(line, time=int(time.time()), action=req["action"], device_id=req["device_id"]),
                           ensure_ascii=False) + "\n")
    return {"ok": True}

def do_titles(req, dev, devices):
    # Replays the data's numbered changes: only those after `since` in the same epoch, or all of
    # them as a reset (whole dead list) when the epoch differs or `since` is unknown.
    data = PANEL["titles"]
    changes = sorted(data["changes"], key=lambda c: c["rev"])
    rev = changes[-1]["rev"] if changes else 0
    since = int(req.get("since") or 0)
    reset = int(req.get("epoch") or 0) != data["epoch"] or since > rev
    status = {}
    for c in changes:
        if reset or c["rev"] > since:
            for key in c.get("dead", []): status[key] = "dead"
            for key in c.get("alive", []): status[key] = "alive"
    pick = lambda s: sorted(k for k, v in status.items() if v == s)
    return {"rev": rev, "epoch": data["epoch"], "reset": reset, "dead": pick("dead"), "alive": [] if reset else pick("alive")}

def second_item(kind, item_id, kinds):
    second = PANEL["second"]
    items = {"movie": second["movie"], "series": second["series"],
             "episode": [ep for s in second["series"] for ep in s["_episodes"]]}
    found = find(items[kind], "id", item_id) if kind in kinds else None
    if found is None: raise Refused(404, "No existe en la segunda lista")
    return found

def do_second_catalog(req, dev, devices):
    second = PANEL["second"]
    return {"revision": second["revision"], "movie": [public(m) for m in second["movie"]],
            "series": [public(s) for s in second["series"]]}

def do_second_info(req, dev, devices):
    item = second_item(str(req.get("kind", "")), str(req.get("id", "")), ("movie", "series"))
    if "_episodes" not in item: return item["_info"]          # movies: flat fields
    seasons = {}
    for ep in item["_episodes"]: seasons.setdefault(str(ep["season"]), []).append(public(ep))
    return {"info": item["_info"], "episodes": seasons}

def do_second_play(req, dev, devices):
    kind = str(req.get("kind", ""))
    item, second, now = second_item(kind, str(req.get("id", "")), ("movie", "episode")), PANEL["second"], int(time.time())
    busy = [d for d in devices.values() if d is not dev and d.get("loan", {}).get("until", 0) > now]
    if len(busy) >= second["slots"]: raise Refused(429, "Todos los lugares están ocupados")
    dev["loan"] = {"kind": kind, "id": item["id"], "until": now + second["loan_seconds"]}
    line, ext = second["line"], item.get("ext") or item.get("container_extension")
    path = "series" if kind == "episode" else "movie"
    return {"url": "%s/%s/%s/%s/%s.%s" % (line["base_url"], path, quote(line["username"], ""), quote(line["password"], ""), item["_source"], ext)}

def do_second_stop(req, dev, devices):
    dev.pop("loan", None)
    return {"ok": True}

ACTIONS = {"": do_state, "request": do_request, "trial": do_trial, "epg": do_epg, "report": do_log,
           "wish": do_log, "titles": do_titles, "second_catalog": do_second_catalog, "second_info": do_second_info,
           "second_play": do_second_play, "second_stop": do_second_stop}

def panel(req):
    if not isinstance(req, dict): raise Refused(400, "Se esperaba un objeto JSON")
    device_id, secret, action = req.get("device_id"), req.get("secret"), req.get("action", "")
    if not (isinstance(device_id, str) and device_id and isinstance(secret, str) and secret):
        raise Refused(400, "Faltan device_id o secret")
    if action not in ACTIONS: raise Refused(400, "Acción desconocida")
    with LOCK:
        devices = json.loads(read(STATE)) if os.path.exists(STATE) else {}
        dev = devices.get(device_id)
        if dev is None:
            dev = devices[device_id] = {"secret": secret, "code": display_code(device_id, devices), "first_seen": int(time.time())}
        if dev["secret"] != secret: raise Refused(403, "Secreto incorrecto")
        dev.update(mac=req.get("mac", dev.get("mac")), model=req.get("model", dev.get("model")), last_seen=int(time.time()))
        answer = ACTIONS[action](req, dev, devices)
        with open(STATE + ".tmp", "w", encoding="utf-8") as f: json.dump(devices, f, ensure_ascii=False, indent=1)
        os.replace(STATE + ".tmp", STATE)
        return answer

# ---- provider ---------------------------------------------------------------------------------

MEDIA = {ext: read(os.path.join(HERE, "media", name)) for ext, name in
         (("ts", "live.ts"), ("mp4", "clip.mp4"), ("avi", "clip.avi"))}
EPISODES = {ep["id"]: ep for s in PROVIDER["series"] for eps in s["_seasons"].values() for ep in eps}

def line_for(username, password):
    return next((l for l in PROVIDER["lines"] if l["username"] == username and l["password"] == password), None)

def provider_api(query):
    q = {k: v[0] for k, v in parse_qs(query).items()}
    line = line_for(q.get("username", ""), q.get("password", ""))
    if line is None: raise Refused(401, json.dumps({"user_info": {"auth": 0}}))
    action, lists = q.get("action", ""), {"get_live_categories": "live_categories", "get_live_streams": "live_streams",
        "get_vod_categories": "vod_categories", "get_vod_streams": "vod_streams",
        "get_series_categories": "series_categories", "get_series": "series"}
    if action in lists:
        entries = [public(e) for e in PROVIDER[lists[action]]]
        return [e for e in entries if "category_id" not in q or e.get("category_id") == q["category_id"]]
    if action == "get_vod_info":
        movie = find(PROVIDER["vod_streams"], "stream_id", q.get("vod_id", ""))
        if movie is None: raise Refused(404, "{}")
        data = public(movie)
        return {"info": dict(movie["_info"], name=data["name"], movie_image=data["stream_icon"]),
                "movie_data": {k: data.get(k) for k in ("stream_id", "name", "added", "category_id", "container_extension")}}
    if action == "get_series_info":
        series = find(PROVIDER["series"], "series_id", q.get("series_id", ""))
        if series is None: raise Refused(404, "{}")
        episodes = {n: [dict(public(ep), season=int(n)) for ep in eps] for n, eps in series["_seasons"].items()}
        return {"seasons": [{"season_number": int(n), "name": "Temporada " + n, "episode_count": len(e)} for n, e in episodes.items()],
                "info": dict(series["_info"], name=series["name"], cover=series["cover"]), "episodes": episodes}
    if action == "":
        server = dict(PROVIDER["server"], timestamp_now=int(time.time()))
        return {"user_info": {"auth": 1, "status": "Active", "username": line["username"], "password": line["password"],
                              "max_connections": line["max_connections"], "allowed_output_formats": ["m3u8", "ts"]},
                "server_info": server}
    raise Refused(400, "[]")

def stream(kind, username, password, name):
    """The bytes and type of /<kind>/<user>/<pass>/<id>.<ext>, or None for a 404."""
    stream_id, _, ext = name.rpartition(".")
    if line_for(username, password) is None: return None
    if kind == "live":
        channel = find(PROVIDER["live_streams"], "stream_id", stream_id)
        if channel is None or ext not in channel.get("_formats", ["m3u8", "ts"]): return None
        if ext == "ts": return MEDIA["ts"], TYPES["ts"]
        playlist = ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    "#EXTINF:2.0,\n%s.ts\n#EXT-X-ENDLIST\n" % stream_id)
        return playlist.encode(), TYPES["m3u8"]
    entry = find(PROVIDER["vod_streams"], "stream_id", stream_id) if kind == "movie" else EPISODES.get(stream_id)
    if entry is None or entry.get("_missing") or entry.get("container_extension") != ext or ext not in MEDIA: return None
    return MEDIA[ext], TYPES[ext]

# ---- HTTP over TLS ----------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def setup(self):
        # The handshake runs here, on the connection's own thread, so a client that refuses the
        # certificate cannot stall the listener.
        self.request = TLS.wrap_socket(self.request, server_side=True, do_handshake_on_connect=False)
        self.request.settimeout(20)
        self.request.do_handshake()
        super().setup()

    def log_message(self, *args): pass

    def send(self, status, body, kind="application/json; charset=utf-8", headers=()):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers: self.send_header(name, value)
        self.end_headers()
        if self.command != "HEAD": self.wfile.write(body)

    def send_json(self, status, value):
        self.send(status, json.dumps(value, ensure_ascii=False).encode())

    def send_file(self, data, kind):
        match = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", ""))
        if not match or match[1] + match[2] == "":
            return self.send(200, data, kind, [("Accept-Ranges", "bytes")])
        first = int(match[1]) if match[1] else max(0, len(data) - int(match[2]))
        last = min(int(match[2]), len(data) - 1) if match[1] and match[2] else len(data) - 1
        if first > last: return self.send(416, b"", kind, [("Content-Range", "bytes */%d" % len(data))])
        self.send(206, data[first:last + 1], kind, [("Content-Range", "bytes %d-%d/%d" % (first, last, len(data)))])

    def art(self, path):
        match = re.fullmatch(r"/img/([0-9a-fA-F]{6})-(\d{1,4})x(\d{1,4})\.png", path)
        if not match or not (0 < int(match[2]) <= 1280 and 0 < int(match[3]) <= 1280): return False
        self.send_file(png(match[1], int(match[2]), int(match[3])), TYPES["png"])
        return True

class PanelHandler(Handler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if urlsplit(self.path).path != "/api/native.php": return self.send_json(404, {"error": "No encontrado"})
        try:
            try: req = json.loads(body.decode("utf-8"))
            except ValueError: raise Refused(400, "JSON inválido")
            self.send_json(200, panel(req))
        except Refused as refusal: self.send_json(refusal.status, {"error": str(refusal)})
        except (ValueError, TypeError, AttributeError): self.send_json(400, {"error": "Petición inválida"})

    def do_GET(self):
        path = urlsplit(self.path).path
        if path == "/files/" + quote(PANEL["update"]["file"]): return self.send_file(UPDATE_FILE, TYPES["apk"])
        if not self.art(path): self.send_json(405 if path == "/api/native.php" else 404, {"error": "No encontrado"})

class ProviderHandler(Handler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/player_api.php":
            try: return self.send_json(200, provider_api(url.query))
            except Refused as refusal: return self.send(refusal.status, str(refusal).encode())
        parts = url.path.split("/")
        found = len(parts) == 5 and parts[1] in ("live", "movie", "series") and stream(parts[1], unquote(parts[2]), unquote(parts[3]), unquote(parts[4]))
        if found: return self.send_file(*found)
        if not self.art(url.path): self.send(404, b"No encontrado", "text/plain; charset=utf-8")
    do_HEAD = do_GET

class Server(ThreadingHTTPServer):
    daemon_threads, request_queue_size = True, 64
    def handle_error(self, request, address): pass   # failed handshakes and dropped clients

def main():
    servers = [Server(("127.0.0.1", port), handler) for port, handler in ((443, PanelHandler), (8443, ProviderHandler))]
    for server in servers: threading.Thread(target=server.serve_forever, daemon=True).start()
    print("READY panel=https://api.control.example:443 provider=https://provider.example:8443 work=" + WORK, flush=True)
    sys.stdin.read()   # the parent closes stdin (or exits) to stop us
    for server in servers: server.shutdown()

if __name__ == "__main__":
    main()
