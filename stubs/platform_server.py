#!/usr/bin/env python3
"""Stand-in for the agent platform (stubs/): a small local replacement serving the app's calls on 127.0.0.1 from what it is sent; not the real platform.

Run: python3 stubs/platform_server.py [--port N] [--login-required]   (default port 8765)
Standard library only; all state lives in memory and is lost on exit.
"""
import argparse, base64, json, queue, re, secrets, select, socket, struct, sys, threading, time, zlib
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

ARGS = None
LOCK = threading.Lock()
USERS = {"alice": "secret", "bob": "hunter2"}
TOKENS = {}        # token -> user_id
UPLOADS = {}       # session_id -> [(name, mime, bytes)]
CURSORS = {}       # cursor id -> offset into TABLE_ROWS
PENDING = {}       # input request id -> session
NOTES = {}         # user id -> [text]
STREAMS = []       # one queue per open attention stream
PROVIDERS = ["demo"]
COLUMNS = [{"key": "id", "title": "#"}, {"key": "name", "title": "Name"},
           {"key": "value", "title": "Value", "align": "end"}]
TABLE_ROWS = [{"id": i, "name": f"row {i}", "value": (i * 37) % 100} for i in range(1, 46)]
PAGE = 20


def record(what):
    print("recorded: " + what, flush=True)


def tiny_png(w=8, h=8, rgb=(30, 120, 200)):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\x00" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


PNG_B64 = base64.b64encode(tiny_png()).decode()


def template(name):
    if name == "secretary":
        return {"name": "secretary", "welcome": "Hello, I am your secretary.",
                "tools": ["lookup", "calendar", "notes"], "hooks": [],
                "login": {"enabled": True, "required": bool(ARGS.login_required), "providers": PROVIDERS,
                          "allow_users": True, "prompt": "Sign in to talk to the secretary"}}
    if name == "analyst":
        return {"name": "analyst", "welcome": "Ask me about your data.",
                "tools": ["lookup", "charts"], "hooks": [], "login": None}
    return None


def table_page(offset, title=None):
    """One page of the generated table; registers a cursor when rows remain."""
    rows = TABLE_ROWS[offset:offset + PAGE]
    shown, cont = offset + len(rows), None
    if shown < len(TABLE_ROWS):
        cont = {"id": secrets.token_hex(8)}
        with LOCK:
            CURSORS[cont["id"]] = shown
    block = {"type": "table", "title": title} if title else {"type": "table"}
    block.update(columns=COLUMNS, rows=rows, continuation=cont,
                 page_info={"shown": shown, "total": len(TABLE_ROWS)})
    return block


WIDGET = """<!doctype html><html><head><meta name="viewport" content="width=device-width">
<title>Sign in</title></head><body style="font-family:sans-serif;padding:1em">
<form id="f"><label>User name <input id="u" value="alice"></label>
<button type="submit">Sign in with %(provider)s</button></form><p id="out"></p>
<script>
function send(obj){var s=JSON.stringify(obj);
 if(window.AndroidAuth){window.AndroidAuth.onOidcCode(s);}else{document.getElementById('out').textContent=s;}}
var known=%(known)s, token=%(token)s;
if(!known){send({error:"unknown provider"});}
document.getElementById('f').onsubmit=function(e){e.preventDefault();
 if(!known){send({error:"unknown provider"});return;}
 send({userId:"user-"+document.getElementById('u').value.trim().toLowerCase(),token:token});};
</script></body></html>"""

EXT_PAGE = """<!doctype html><html><head><meta name="viewport" content="width=device-width">
<title>Secretary</title></head><body style="font-family:sans-serif;padding:1em">
<h2 id="name">Agent</h2>
<button onclick="AgentBridge.openChat()">Open chat</button>
<button onclick="AgentBridge.openSettings()">Settings</button>
<button onclick="status()">Status</button> <button onclick="notes()">Notes</button>
<pre id="status"></pre><ul id="notes"></ul>
<input id="note" placeholder="New note"> <button onclick="addNote()">Add note</button>
<script>
function call(a,args){try{return JSON.parse(AgentBridge.api(a,JSON.stringify(args)));}catch(e){return {ok:false,error:String(e)};}}
function show(list){var ul=document.getElementById('notes');ul.innerHTML='';
 (list||[]).forEach(function(t){var li=document.createElement('li');li.textContent=t;ul.appendChild(li);});}
function status(){document.getElementById('status').textContent=AgentBridge.api("status","{}");}
function notes(){show(call("notes",{}).notes);}
function addNote(){var f=document.getElementById('note');var r=call("add_note",{text:f.value});
 show(r.notes);f.value='';AgentBridge.toast("Note added");}
try{document.getElementById('name').textContent=AgentBridge.agentName();}catch(e){}
</script></body></html>"""


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"   # every response closes the connection

    def log_message(self, fmt, *args):  # short access log: '"GET /path HTTP/1.1" 200 -'
        sys.stderr.write(fmt % args + "\n")

    # ---- helpers
    def send(self, code, obj, ctype="application/json"):
        data = obj.encode() if isinstance(obj, str) else json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def json_body(self):
        try:
            return json.loads(self.body() or b"{}")
        except ValueError:
            return {}

    def bearer(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:].strip() if auth.startswith("Bearer ") else None

    def start_events(self):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()

    def event(self, obj):
        self.wfile.write(b"data: " + json.dumps(obj).encode() + b"\n\n")
        self.wfile.flush()

    # ---- routing
    def do_GET(self):
        p = urlsplit(self.path).path
        if p == "/v1/templates":
            ts = [template("secretary"), template("analyst")]
            return self.send(200, {"templates": ts, "total": len(ts)})
        if m := re.fullmatch(r"/v1/templates/([^/]+)", p):
            t = template(m.group(1))
            return self.send(200, t) if t else self.send(404, {"error": "not found"})
        if p == "/v1/login/methods":
            return self.send(200, {"providers": PROVIDERS})
        if m := re.fullmatch(r"/v1/login/widget/([^/]+)", p):
            provider, token = m.group(1), secrets.token_hex(16)
            known = provider in PROVIDERS
            if known:
                with LOCK:
                    TOKENS[token] = "oidc:" + provider
            page = WIDGET % {"provider": provider.replace("<", ""), "known": json.dumps(known),
                             "token": json.dumps(token if known else None)}
            return self.send(200, page, "text/html")
        if m := re.fullmatch(r"/v1/continuations/([^/]+)", p):
            with LOCK:
                offset = CURSORS.get(m.group(1))  # kept, so a retry works
            if offset is None:
                return self.send(404, {"error": "not found"})
            return self.send(200, {"blocks": [table_page(offset)]})
        if p == "/v1/attention/stream":
            return self.attention_stream()
        if p in ("/ext/secretary", "/ext/secretary/"):
            return self.send(200, EXT_PAGE, "text/html")
        self.send(404, {"error": "not found"})

    def do_POST(self):
        p = urlsplit(self.path).path
        if p == "/v1/login/password":
            b = self.json_body()
            user = b.get("username", "")
            if user in USERS and USERS[user] == b.get("password"):
                token = secrets.token_hex(16)
                with LOCK:
                    TOKENS[token] = "user-" + user
                return self.send(200, {"user_id": "user-" + user, "token": token})
            return self.send(401, {"error": "invalid username or password"})
        if p == "/v1/chat/completions":
            return self.chat()
        if p == "/v1/files":
            return self.upload()
        if p in ("/v1/input/respond", "/v1/feedback", "/v1/push/register"):
            b = self.json_body()
            if p == "/v1/input/respond":
                with LOCK:
                    PENDING.pop(b.get("request_id"), None)
            record(p.split("/", 2)[2] + " " + json.dumps(b))
            return self.send(200, {"ok": True})
        if p == "/v1/attention":
            ev = self.json_body()
            with LOCK:
                for q in STREAMS:
                    q.put(ev)
                n = len(STREAMS)
            record(f"attention event to {n} stream(s): {json.dumps(ev)}")
            return self.send(200, {"ok": True, "delivered": n})
        if p == "/ext/secretary/api":
            return self.ext_api()
        self.send(404, {"error": "not found"})

    def do_DELETE(self):
        if m := re.fullmatch(r"/v1/sessions/([^/]+)", urlsplit(self.path).path):
            with LOCK:
                dropped = UPLOADS.pop(m.group(1), [])
            record(f"session deleted {m.group(1)} (dropped {len(dropped)} upload(s))")
            return self.send(200, {"ok": True})
        self.send(404, {"error": "not found"})

    # ---- endpoints with more to them
    def chat(self):
        b = self.json_body()
        if self.bearer() == "expired":
            return self.send(401, {"error": "unauthorized"})
        users = [m for m in b.get("messages") or [] if m.get("role") == "user"]
        text = str(users[-1].get("content", "")) if users else ""
        low = text.lower()
        words = set(re.findall(r"[a-z]+", low))
        files = [a.get("name", "?") for a in b.get("attachments") or []]
        sid = b.get("session")
        record(f"chat model={b.get('model')} session={sid} user={self.headers.get('X-User-Id')} text={text!r}")
        self.start_events()
        try:
            self.event({"type": "tool_call", "name": "lookup", "body": json.dumps({"query": low})})
            self.event({"type": "tool_progress", "name": "lookup", "body": "searching"})
            self.event({"type": "tool_result", "name": "lookup", "body": f"1 result for {low!r}"})
            reply = "You said: " + text + (" Received files: " + ", ".join(files) if files else "")
            for w in reply.split(" "):
                self.event({"type": "token", "content": w + " ", "final_answer": False, "replace": False})
                time.sleep(0.05)
            blocks = []
            if "text" in words:
                blocks.append({"type": "text", "markdown": f"**Note** this is a text block about _{text}_."})
            if "chart" in words:
                blocks.append({"type": "chart", "title": "Sales",
                               "spec": {"type": "bar", "labels": ["Q1", "Q2", "Q3"], "values": [3, 5, 2]}})
            if "table" in words:
                blocks.append(table_page(0, title="Rows"))
            if "image" in words:
                blocks.append({"type": "image", "name": "dot.png", "mime": "image/png", "data": PNG_B64})
            if "map" in words:
                blocks.append({"type": "map", "center": {"lat": 55.75, "lon": 37.62}, "zoom": 12,
                               "markers": [{"lat": 55.75, "lon": 37.62, "label": "Office"}],
                               "link": "geo:55.75,37.62"})
            if "file" in words:
                data = f'Report\nYou wrote: "{text}"\n'.encode()
                blocks.append({"type": "file", "name": "report.txt", "mime": "text/plain",
                               "data": base64.b64encode(data).decode()})
            if blocks:
                self.event({"type": "blocks", "name": "lookup", "blocks": blocks})
            if "input" in words:
                rid = "req-" + secrets.token_hex(6)
                with LOCK:
                    PENDING[rid] = sid
                record(f"pending input request {rid} (session {sid})")
                self.event({"type": "input_request", "request_id": rid, "kind": "files",
                            "description": "Please attach the document to continue",
                            "url": f"http://127.0.0.1:{self.server.server_port}/docs/input"})
            if "error" in words:
                self.event({"type": "error", "message": "simulated failure"})
                return
            self.event({"type": "budget", "total": 12 + 3 * len(reply.split()), "cost": "0.001"})
            self.event({"type": "done"})
        except OSError:  # the client went away mid-stream
            pass

    def upload(self):
        ctype, raw = self.headers.get("Content-Type", ""), self.body()
        if not ctype.startswith("multipart/form-data"):
            return self.send(400, {"error": "expected multipart/form-data"})
        msg = BytesParser(policy=policy.default).parsebytes(
            b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + raw)
        fields, files = {}, []
        for part in msg.iter_parts():
            name = part.get_param("name", header="content-disposition")
            data = part.get_payload(decode=True) or b""
            if part.get_filename() is not None:
                files.append((part.get_filename(), part.get_content_type(), data))
            else:
                fields[name] = data.decode("utf-8", "replace")
        sid = fields.get("session_id") or "session-" + secrets.token_hex(4)
        with LOCK:
            UPLOADS.setdefault(sid, []).extend(files)
        info = [{"name": n, "mime": m, "size": len(d)} for n, m, d in files]
        record(f"upload session={sid} model={fields.get('model')} files={info}")
        self.send(200, {"session_id": sid, "files": info})

    def attention_stream(self):
        q = queue.Queue()
        with LOCK:
            STREAMS.append(q)
        try:
            self.start_events()
            last = time.monotonic()
            while True:
                try:
                    self.event(q.get(timeout=1))
                    last = time.monotonic()
                    continue
                except queue.Empty:
                    pass
                readable, _, _ = select.select([self.connection], [], [], 0)
                if readable and not self.connection.recv(1, socket.MSG_PEEK):
                    break  # client closed the connection
                if time.monotonic() - last >= 15:
                    self.wfile.write(b": ping\n\n")
                    self.wfile.flush()
                    last = time.monotonic()
        except OSError:  # broken pipe / reset: the client went away
            pass
        finally:
            with LOCK:
                STREAMS.remove(q)

    def ext_api(self):
        b = self.json_body()
        action, args = b.get("action"), b.get("args")
        if isinstance(args, str):  # the bridge may pass args as a JSON string
            try:
                args = json.loads(args)
            except ValueError:
                pass
        user = self.headers.get("X-User-Id")
        if action == "status":
            return self.send(200, {"ok": True, "agent": "secretary", "user": user})
        if action not in ("add_note", "notes"):
            return self.send(400, {"ok": False, "error": f"unknown action: {action}"})
        with LOCK:
            notes = NOTES.setdefault(user or "", [])
            if action == "add_note":
                notes.append(str(args.get("text", "")) if isinstance(args, dict) else str(args))
                record(f"note for {user}: {notes[-1]!r}")
            notes = list(notes)
        self.send(200, {"ok": True, "notes": notes})


def main():
    global ARGS
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--login-required", action="store_true")
    ARGS = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    server.daemon_threads = True
    print(f"listening on http://127.0.0.1:{ARGS.port}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        server.server_close()


if __name__ == "__main__":
    main()
