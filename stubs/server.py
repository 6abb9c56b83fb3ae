#!/usr/bin/env python3
"""Stand-in for the app's backend, for local runs and tests only (not the real server).

It answers what the app asks of its server (see shared/SERVER-API.md) from its own state and the
data files in stubs/data/: accounts with salted PBKDF2 password hashes, opaque access/refresh
tokens, terms acceptance, Google sign-in from a JWT-shaped ID token (signature NOT checked),
settings, profile pictures, GDPR exports, and the quiz / carteggio question bank with real random
picks and counts. Python 3 standard library only.

    python3 stubs/server.py [--port N] [--state-dir DIR] [--token-ttl SECONDS]

Binds 127.0.0.1 only. The first stdout line is "PORT <n>", the second "STATE_DIR <dir>".
State is written to DIR/state.json; outgoing mail is appended to DIR/mail.jsonl (one JSON object
per line: to, subject, body) and logged to stderr; pictures go to DIR/images/users/, data
exports to DIR/gdpr/. A fresh state gets the test accounts of data/accounts.json (unless --no-seed);
--token-ttl sets the access token life (default 900 s). The app's base URL is http://127.0.0.1:<n>/ulysses/ (the services then
request /ulysses//index.php?controller=C&action=A; any path ending in index.php is accepted).
"""
import argparse
import base64
import binascii
import hashlib
import hmac
import io
import json
import os
import random
import re
import secrets
import signal
import sys
import tempfile
import threading
import time
import traceback
import uuid
import zipfile
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

DATA_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
OK = "x0000"
RENEW_ENDPOINT = "/index.php?controller=token&action=renew"
TEMP_TOKEN_TTL = 30 * 60          # terms-acceptance temp token
TEMP_PASSWORD_TTL = 30 * 60       # forgotPassword temporary password
EXPORT_VALIDITY_HOURS = 24        # user/requestData link
MAX_BODY = 12 * 1024 * 1024
MAX_PICTURE = 5 * 1024 * 1024
PBKDF2_ITERATIONS = 100_000
PAGE_SIZE = 10                    # random/topic questions per answer
EXAM_SIZE = {1: 20, 2: 5, 3: 1, 4: 5}   # carteggio: one problem entro 12 miglia; senza limiti passes with 3 of its problems right
EMAIL_RE = re.compile(r"^[^@\s]+@[^@\s]+\.[A-Za-z]{2,}$")
USERNAME_RE = re.compile(r"^[A-Za-z0-9._-]{3,30}$")


def iso(ts):
    return datetime.fromtimestamp(ts, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def log(msg):
    sys.stderr.write("[stub] %s\n" % msg)
    sys.stderr.flush()


def truthy(v):
    return v is True or str(v).strip().lower() in ("true", "1", "yes", "on")


class ApiError(Exception):
    """An app-level answer other than success: envelope with type "negative"."""

    def __init__(self, code, message, data=None, status=200, headers=None):
        super().__init__(message)
        self.code, self.message, self.data, self.status = code, message, data, status
        self.headers = headers or {}


class Unauthorized(ApiError):
    """HTTP 401 with WWW-Authenticate: Bearer, which makes the app's Ktor Auth plugin refresh."""

    def __init__(self, code="xAUTH_EXPIRED", message="Sessione scaduta: accesso non autorizzato."):
        super().__init__(code, message, None, 401, {"WWW-Authenticate": "Bearer"})


# ----------------------------------------------------------------------------------------------
# Passwords, images, Google ID tokens
# ----------------------------------------------------------------------------------------------
def hash_password(password):
    salt = secrets.token_bytes(16)
    digest = hashlib.pbkdf2_hmac("sha256", password.encode(), salt, PBKDF2_ITERATIONS)
    return {"salt": salt.hex(), "hash": digest.hex(), "iterations": PBKDF2_ITERATIONS}


def check_password(record, password):
    if not record or not isinstance(password, str):
        return False
    digest = hashlib.pbkdf2_hmac("sha256", password.encode(), bytes.fromhex(record["salt"]),
                                 record.get("iterations", PBKDF2_ITERATIONS))
    return hmac.compare_digest(digest.hex(), record["hash"])


def password_problem(pw):
    if len(pw) < 8:
        return "la password deve avere almeno 8 caratteri"
    if not re.search(r"[A-Za-z]", pw) or not re.search(r"\d", pw):
        return "la password deve contenere almeno una lettera e un numero"
    return None


def image_type(data):
    if data[:3] == b"\xff\xd8\xff":
        return "jpg", "image/jpeg"
    if data[:8] == b"\x89PNG\r\n\x1a\n":
        return "png", "image/png"
    if data[:4] == b"GIF8":
        return "gif", "image/gif"
    if data[:4] == b"RIFF" and data[8:12] == b"WEBP":
        return "webp", "image/webp"
    return None, None


def decode_google_token(token):
    """Reads the claims of a JWT-shaped Google ID token. Stand-in: the signature is NOT checked."""
    parts = str(token or "").split(".")
    if len(parts) < 2:
        raise ApiError("xGTOKEN", "Token Google non valido.")
    try:
        raw = parts[1] + "=" * (-len(parts[1]) % 4)
        claims = json.loads(base64.urlsafe_b64decode(raw.encode()).decode("utf-8"))
    except (ValueError, binascii.Error, UnicodeDecodeError):
        raise ApiError("xGTOKEN", "Token Google non valido.")
    if not isinstance(claims, dict) or not claims.get("sub") or not EMAIL_RE.match(str(claims.get("email", ""))):
        raise ApiError("xGTOKEN", "Token Google non valido: mancano l'identificativo o l'email.")
    if isinstance(claims.get("exp"), (int, float)) and claims["exp"] < time.time():
        raise ApiError("xGTOKEN", "Token Google scaduto: ripeti l'accesso con Google.")
    return claims


def build_apk():
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        z.writestr("README.txt", "Pacchetto di prova servito dal server sostitutivo (stubs/server.py).\n")
    return buf.getvalue()


# ----------------------------------------------------------------------------------------------
# Quiz bank (read-only, from data/quiz.json)
# ----------------------------------------------------------------------------------------------
class QuizBank:
    CATEGORY_ALIASES = {"BASE": 1, "VELA": 2, "SAILING": 2, "LIMITED": 3, "ENTRO_12": 3,
                        "UNLIMITED": 4, "SENZA_LIMITI": 4}

    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            data = json.load(f)
        self.categories = {c["id"]: c for c in data["categories"]}
        self.topics = {t["id"]: t for t in data["topics"]}
        self.cards = data["questions"]
        self.charts = data["cartography_questions"]
        ids = [q["id"] for q in self.cards + self.charts]
        if len(ids) != len(set(ids)):
            raise SystemExit("quiz data: question ids are not unique")
        for q in self.cards + self.charts:
            if q["topic_id"] not in self.topics:
                raise SystemExit("quiz data: question %s has unknown topic" % q["id"])

    def cat_of(self, q):
        return self.topics[q["topic_id"]]["category_id"]

    def resolve_category(self, value, allowed):
        v = str(value or "").strip().upper()
        cat = int(v) if v.isdigit() else self.CATEGORY_ALIASES.get(v)
        if cat is None:
            cat = next((c for c, d in self.categories.items() if d["name"].upper() == v), None)
        if cat not in allowed:
            raise ApiError("xCATEGORY", "Categoria non valida: %s." % (value or "(vuota)"), data=[])
        return cat

    def resolve_topic(self, value, allowed):
        v = str(value or "").strip()
        topic = self.topics.get(int(v)) if v.isdigit() else None
        if not topic or topic["category_id"] not in allowed:
            raise ApiError("xTOPIC", "Argomento non valido: %s." % (value or "(vuoto)"), data=[])
        return topic["id"]

    def card_dto(self, q):
        t = self.topics[q["topic_id"]]
        answers = [{"text": a, "is_correct": i == q["correct"]} for i, a in enumerate(q["answers"])]
        return {"id": q["id"], "question_text": q["question_text"], "image_name": q.get("image_name"),
                "topic_id": t["id"], "topic_name": t["name"], "topic_image": t.get("topic_image"),
                "category_id": t["category_id"], "explanation": q.get("explanation"),
                "answers": json.dumps(answers, ensure_ascii=False) if q.get("answers_as_string") else answers}

    def chart_dto(self, q):
        t = self.topics[q["topic_id"]]
        answer = {"quesiti": q["quesiti"]}
        return {"id": q["id"], "question_text": q["question_text"], "image_name": q.get("image_name"),
                "explanation": q.get("explanation"), "topic_id": t["id"], "topic_image": t.get("topic_image"),
                "topic_name": t["name"], "category_id": t["category_id"],
                "answer": json.dumps(answer, ensure_ascii=False) if q.get("answer_as_string") else answer}

    def topic_dto(self, t, chart):
        if chart:
            return {"id": t["id"], "name": t["name"], "category_id": t["category_id"], "topic_image": t.get("topic_image")}
        return {"id": t["id"], "name": t["name"], "category_id": t["category_id"],
                "image_name": t.get("topic_image"), "topic_image": t.get("topic_image")}

    def counts(self, cats):
        out = []
        for t in sorted(self.topics.values(), key=lambda t: t["id"]):
            if t["category_id"] in cats:
                total = sum(1 for q in self.cards + self.charts if q["topic_id"] == t["id"])
                out.append({"categoryId": t["category_id"], "topicId": t["id"],
                            "categoryName": self.categories[t["category_id"]]["name"],
                            "topicName": t["name"], "total": total})
        return out

    @staticmethod
    def pick(pool, excluded, n):
        fresh = [q for q in pool if q["id"] not in excluded]
        return random.sample(fresh, min(n, len(fresh)))

    def exam(self, pool, cat, excluded):
        """Round-robin over the category's topics (in random order), random within each topic;
        questions in excludedIds are used only when the fresh ones run out."""
        n = EXAM_SIZE[cat]
        topic_ids = [t for t, d in self.topics.items() if d["category_id"] == cat]
        random.shuffle(topic_ids)
        picks = []
        for fresh in (True, False):
            pools = {}
            for t in topic_ids:
                qs = [q for q in pool if q["topic_id"] == t and (q["id"] not in excluded) == fresh]
                random.shuffle(qs)
                pools[t] = qs
            while len(picks) < n and any(pools.values()):
                for t in topic_ids:
                    if pools[t] and len(picks) < n:
                        picks.append(pools[t].pop())
        order = {t: i for i, t in enumerate(sorted(topic_ids))}
        return sorted(picks, key=lambda q: order[q["topic_id"]])


# ----------------------------------------------------------------------------------------------
# Mutable state: users, tokens, settings, exports (in memory, written to state-dir/state.json)
# ----------------------------------------------------------------------------------------------
class Store:
    def __init__(self, state_dir, token_ttl, refresh_ttl, terms_version, seed):
        self.dir = state_dir
        self.token_ttl, self.refresh_ttl, self.terms_version = token_ttl, refresh_ttl, terms_version
        self.lock = threading.RLock()
        self.pictures = os.path.join(state_dir, "images", "users")
        self.exports_dir = os.path.join(state_dir, "gdpr")
        os.makedirs(self.pictures, exist_ok=True)
        os.makedirs(self.exports_dir, exist_ok=True)
        self.path = os.path.join(state_dir, "state.json")
        self.mail_path = os.path.join(state_dir, "mail.jsonl")
        if os.path.exists(self.path):
            with open(self.path, encoding="utf-8") as f:
                self.s = json.load(f)
            log("state loaded from %s (%d users)" % (self.path, len(self.s["users"])))
        else:
            self.s = {"next_id": 1, "next_settings_id": 1, "users": {}, "access": {}, "refresh": {},
                      "temp": {}, "settings": {}, "exports": {}}
            for u in seed:
                self.create_user(u["username"], u.get("first_name"), u.get("last_name"), u["email"],
                                 password=u.get("password"), terms_version=u.get("terms_version"),
                                 terms_date=iso(time.time()) if u.get("terms_version") else None)
            self.save()

    def save(self):
        with self.lock:
            tmp = self.path + ".tmp"
            with open(tmp, "w", encoding="utf-8") as f:
                json.dump(self.s, f, ensure_ascii=False, indent=1)
            os.replace(tmp, self.path)

    def mail(self, to, subject, body):
        entry = {"to": to, "subject": subject, "body": body, "sent_at": iso(time.time())}
        with self.lock, open(self.mail_path, "a", encoding="utf-8") as f:
            f.write(json.dumps(entry, ensure_ascii=False) + "\n")
        log("MAIL to=%s subject=%r\n%s" % (to, subject, body))

    # --- users ---
    def create_user(self, username, first, last, email, password=None, google_sub=None,
                    terms_version=None, terms_date=None, gdpr_accepted_at=None, picture=None):
        with self.lock:
            uid = self.s["next_id"]
            self.s["next_id"] += 1
            u = {"id": uid, "uuid": str(uuid.uuid4()), "username": username, "first_name": first,
                 "last_name": last, "email": email.lower(), "role": "user", "status": "active",
                 "profile_pic": picture, "password": hash_password(password) if password else None,
                 "google_sub": google_sub, "terms_version": terms_version, "terms_acceptance_date": terms_date,
                 "gdpr_accepted_at": gdpr_accepted_at, "created_at": iso(time.time()),
                 "updated_at": iso(time.time()), "reset": None}
            self.s["users"][str(uid)] = u
            return u

    def user(self, uid):
        return self.s["users"].get(str(uid))

    def find(self, email_or_name):
        key = str(email_or_name or "").strip().lower()
        users = self.s["users"].values()
        return (next((u for u in users if u["email"] == key), None)
                or next((u for u in users if u["username"].lower() == key), None))

    def by_email(self, email, but=None):
        key = str(email or "").strip().lower()
        return next((u for u in self.s["users"].values() if u["email"] == key and u["id"] != but), None)

    def by_username(self, name, but=None):
        key = str(name or "").strip().lower()
        return next((u for u in self.s["users"].values() if u["username"].lower() == key and u["id"] != but), None)

    def by_google(self, sub):
        return next((u for u in self.s["users"].values() if u.get("google_sub") == sub), None)

    def unique_username(self, base):
        base = re.sub(r"[^A-Za-z0-9._-]", "", base.lower())[:24] or "utente"
        base = base if len(base) >= 3 else base + "000"[: 3 - len(base)]
        name, n = base, 1
        while self.by_username(name):
            n += 1
            name = "%s%d" % (base, n)
        return name

    def delete_user(self, uid):
        with self.lock:
            u = self.s["users"].pop(str(uid), None)
            for table in ("access", "refresh", "temp"):
                self.s[table] = {k: v for k, v in self.s[table].items() if v["uid"] != uid}
            self.s["settings"].pop(str(uid), None)
            for name, e in list(self.s["exports"].items()):
                if e["uid"] == uid:
                    self.s["exports"].pop(name)
                    self.remove_file(self.exports_dir, name)
            if u and u.get("profile_pic"):
                self.remove_file(self.pictures, u["profile_pic"])
            self.save()
            return u

    @staticmethod
    def remove_file(folder, name):
        try:
            os.remove(os.path.join(folder, os.path.basename(name)))
        except OSError:
            pass

    # --- tokens ---
    def issue_pair(self, uid):
        with self.lock:
            now = time.time()
            # drop what can no longer be used (expired refresh tokens stay a week, to answer xRELG)
            for table, grace in (("access", 0), ("temp", 0), ("refresh", 7 * 86400)):
                self.s[table] = {k: v for k, v in self.s[table].items() if v["exp"] + grace > now and not v.get("revoked")}
            access, refresh = "at_" + secrets.token_urlsafe(32), "rt_" + secrets.token_urlsafe(32)
            self.s["access"][access] = {"uid": uid, "exp": now + self.token_ttl, "refresh": refresh}
            self.s["refresh"][refresh] = {"uid": uid, "exp": now + self.refresh_ttl, "revoked": False}
            self.save()
            return access, refresh

    def temp_token(self, uid):
        with self.lock:
            tok = "tt_" + secrets.token_urlsafe(24)
            self.s["temp"][tok] = {"uid": uid, "exp": time.time() + TEMP_TOKEN_TTL}
            self.save()
            return tok

    def take_temp(self, tok):
        """Returns the user of a valid temp token and uses it up, or None."""
        with self.lock:
            rec = self.s["temp"].pop(str(tok or ""), None)
            if rec and rec["exp"] > time.time():
                self.save()
                return self.user(rec["uid"])
            return None

    def revoke_sessions(self, uid):
        with self.lock:
            for rec in self.s["refresh"].values():
                if rec["uid"] == uid:
                    rec["revoked"] = True
            self.s["access"] = {k: v for k, v in self.s["access"].items() if v["uid"] != uid}
            self.save()

    def settings(self, u):
        with self.lock:
            st = self.s["settings"].get(str(u["id"]))
            if st is None:
                now = iso(time.time())
                st = {"id": self.s["next_settings_id"], "user_uuid": u["uuid"], "push_notifications_enabled": True,
                      "email_notifications_enabled": True, "email_newsletter_enabled": False,
                      "theme": "system", "language": "it", "created_at": now, "updated_at": now}
                self.s["next_settings_id"] += 1
                self.s["settings"][str(u["id"])] = st
                self.save()
            return st


def user_json(u):
    return {"id": u["id"], "user_name": u["username"], "first_name": u["first_name"], "last_name": u["last_name"],
            "profile_pic": u.get("profile_pic"), "role": u["role"], "email": u["email"], "status": u["status"],
            "uuid": u["uuid"], "email_encrypted": None, "terms_acceptance_date": u.get("terms_acceptance_date"),
            "terms_version": u.get("terms_version")}


# ----------------------------------------------------------------------------------------------
# HTTP
# ----------------------------------------------------------------------------------------------
class Handler(BaseHTTPRequestHandler):
    server_version = "UlyssesStub/1.0"
    protocol_version = "HTTP/1.1"

    # route table for index.php: (controller, action) lower-case -> (method name, allowed methods)
    ROUTES = {
        ("user", "login"): ("user_login", {"POST"}),
        ("user", "acceptterms"): ("accept_terms", {"POST"}),
        ("user", "register"): ("register", {"POST"}),
        ("user", "forgotpassword"): ("forgot_password", {"POST"}),
        ("user", "resetpassword"): ("reset_password", {"POST"}),
        ("user", "updateprofile"): ("update_profile", {"POST", "PUT"}),
        ("user", "getprofile"): ("get_profile", {"GET", "POST"}),
        ("user", "requestdata"): ("request_data", {"POST", "GET"}),
        ("user", "deleteaccount"): ("delete_account", {"POST", "DELETE"}),
        ("googleauth", "login"): ("google_login", {"POST"}),
        ("googleauth", "linksocialaccount"): ("link_social", {"POST"}),
        ("token", "renew"): ("token_renew", {"POST"}),
        ("settings", "getsettings"): ("settings", {"GET"}),
        ("settings", "updatesettings"): ("settings", {"PUT", "POST"}),
    }

    @property
    def store(self):
        return self.server.store

    @property
    def bank(self):
        return self.server.bank

    def log_message(self, fmt, *args):
        log("%s %s" % (self.address_string(), fmt % args))

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PUT(self):
        self.handle_any("PUT")

    def do_DELETE(self):
        self.handle_any("DELETE")

    # --- plumbing ---
    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            chunks, total = [], 0
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return b"".join(chunks)
                total += size
                if total > MAX_BODY:
                    raise ApiError("xTOOBIG", "Richiesta troppo grande.", status=413)
                chunks.append(self.rfile.read(size))
                self.rfile.readline()
        length = int(self.headers.get("Content-Length") or 0)
        if length > MAX_BODY:
            self.close_connection = True
            raise ApiError("xTOOBIG", "Richiesta troppo grande.", status=413)
        return self.rfile.read(length) if length else b""

    def send(self, status, body, ctype="application/json; charset=utf-8", headers=None):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Cache-Control", "no-store")
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, obj, status=200, headers=None):
        self.send(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"), headers=headers)

    def reply(self, data, message="Operazione completata.", code=OK):
        self.send_json({"code": code, "type": "positive", "message": message, "data": data})

    def base_url(self):
        return "http://%s/ulysses/" % (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1])

    def json_body(self, strict=True):
        if not self.body:
            return {}
        try:
            obj = json.loads(self.body.decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            if strict:
                raise ApiError("xBADREQUEST", "Richiesta non valida: il corpo deve essere JSON.")
            return {}
        if not isinstance(obj, dict):
            if strict:
                raise ApiError("xBADREQUEST", "Richiesta non valida: atteso un oggetto JSON.")
            return {}
        return obj

    def form(self):
        """Fields and files of a multipart/form-data (or urlencoded / JSON) body."""
        ctype = self.headers.get("Content-Type", "")
        fields, files = {}, {}
        m = re.search(r'boundary="?([^";]+)"?', ctype)
        if "multipart/form-data" in ctype.lower() and m:
            delim = b"--" + m.group(1).encode()
            for part in self.body.split(delim)[1:]:
                if part.startswith(b"--"):
                    break
                part = part[2:] if part.startswith(b"\r\n") else part.lstrip(b"\n")
                head, sep, content = part.partition(b"\r\n\r\n")
                if not sep:
                    continue
                content = content[:-2] if content.endswith(b"\r\n") else content
                headers = {}
                for line in head.decode("utf-8", "replace").split("\r\n"):
                    k, _, v = line.partition(":")
                    # Ktor may send two Content-Disposition lines (name, then filename): join them
                    headers[k.strip().lower()] = (headers.get(k.strip().lower(), "") + "; " + v.strip()).strip("; ")
                params = {m.group(1).lower(): m.group(2) if m.group(2) is not None else m.group(3).strip()
                          for m in re.finditer(r'(?:^|;)\s*([\w*-]+)\s*=\s*(?:"([^"]*)"|([^;]*))',
                                               headers.get("content-disposition", ""))}
                name = params.get("name")
                if not name:
                    continue
                if "filename" in params:
                    files[name] = {"filename": params["filename"], "type": headers.get("content-type"), "data": content}
                else:
                    fields[name] = content.decode("utf-8", "replace")
        elif "application/x-www-form-urlencoded" in ctype.lower():
            fields = {k: v[-1] for k, v in parse_qs(self.body.decode("utf-8", "replace"), keep_blank_values=True).items()}
        elif self.body:
            fields = {k: v if isinstance(v, str) else json.dumps(v) for k, v in self.json_body().items()}
        return fields, files

    def bearer(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:].strip() if auth[:7].lower() == "bearer " else None

    def require_user(self):
        """The user of a valid access token, else HTTP 401 (xNLIN without token, xAUTH_EXPIRED otherwise)."""
        tok = self.bearer()
        if not tok:
            raise Unauthorized("xNLIN", "Utente non autenticato: effettua il login.")
        with self.store.lock:
            rec = self.store.s["access"].get(tok)
            u = self.store.user(rec["uid"]) if rec else None
            if not rec or not u or rec["exp"] <= time.time():
                raise Unauthorized("xAUTH_EXPIRED", "Sessione scaduta: accesso non autorizzato.")
            self.token = tok
            return u

    # --- dispatch ---
    def handle_any(self, method):
        self.token = None
        try:
            self.body = b""
            self.body = self.read_body()
            url = urlsplit(self.path)
            path = re.sub(r"/+", "/", url.path)
            self.query = {k: v[-1] for k, v in parse_qs(url.query).items()}
            if path.endswith("/index.php") or path == "/index.php":
                return self.api(method)
            if method != "GET":
                raise ApiError("xMETHOD", "Metodo non consentito.", status=405)
            if path.endswith("/version/index.json"):
                return self.version()
            if path.endswith(".apk"):
                return self.send(200, self.server.apk, "application/vnd.android.package-archive",
                                 {"Content-Disposition": 'attachment; filename="app.apk"'})
            m = re.search(r"/images/users/([A-Za-z0-9._-]+)$", path)
            if m:
                return self.picture(m.group(1))
            m = re.search(r"/gdpr/([A-Za-z0-9_-]+\.json)$", path)
            if m:
                return self.export_download(m.group(1))
            raise ApiError("x0404", "Risorsa non trovata.", status=404)
        except ApiError as e:
            body = {"code": e.code, "type": "negative", "message": e.message, "data": e.data}
            if e.status == 401:
                body["refreshEndpoint"] = RENEW_ENDPOINT
            self.send_json(body, e.status, e.headers)
        except Exception:
            log(traceback.format_exc())
            self.send_json({"code": "x0500", "type": "negative", "message": "Errore interno del server.", "data": None}, 500)

    def api(self, method):
        params = dict(self.query)
        if not params.get("controller") or not params.get("action"):
            body = self.json_body(strict=False)   # quiz requests may carry them in the body
            params.setdefault("controller", body.get("controller"))
            params.setdefault("action", body.get("action"))
        controller = str(params.get("controller") or "").strip()
        action = str(params.get("action") or "").strip()
        if controller.lower() in ("quiz", "topics", "carteggio"):
            return self.quiz(controller.lower(), action.lower())
        route = self.ROUTES.get((controller.lower(), action.lower()))
        if not route:
            raise ApiError("x0404", "Azione non trovata: %s/%s." % (controller, action), status=404)
        name, methods = route
        if method not in methods:
            raise ApiError("xMETHOD", "Metodo non consentito per %s/%s." % (controller, action), status=405)
        return getattr(self, name)(method)

    # --- static-ish resources ---
    def version(self):
        with open(os.path.join(DATA_DIR, "version.json"), encoding="utf-8") as f:
            info = json.load(f)
        url = info.get("downloadUrl", "/ulysses/download/app.apk")
        if not re.match(r"^https?://", url):
            url = "http://%s/%s" % (self.headers.get("Host") or "127.0.0.1", url.lstrip("/"))
        self.send_json({"versionCode": info["versionCode"], "downloadUrl": url, "versionName": info["versionName"],
                        "minRequiredVersion": info.get("minRequiredVersion", 0)})

    def picture(self, name):
        path = os.path.join(self.store.pictures, name)
        if not os.path.isfile(path):
            raise ApiError("x0404", "Immagine non trovata.", status=404)
        with open(path, "rb") as f:
            data = f.read()
        self.send(200, data, image_type(data)[1] or "application/octet-stream")

    def export_download(self, name):
        u = self.require_user()
        with self.store.lock:
            e = self.store.s["exports"].get(name)
        if not e:
            raise ApiError("x0404", "Esportazione non trovata.", status=404)
        if e["uid"] != u["id"]:
            raise Unauthorized("xAUTH", "Non sei autorizzato a scaricare questi dati.")
        if e["exp"] <= time.time():
            raise ApiError("xEXPIRED", "Il link per scaricare i dati è scaduto: richiedine uno nuovo.", status=410)
        with open(os.path.join(self.store.exports_dir, name), "rb") as f:
            data = f.read()
        self.send(200, data, "application/json; charset=utf-8",
                  {"Content-Disposition": 'attachment; filename="dati-personali.json"'})

    # --- quiz and carteggio ---
    def quiz(self, controller, action):
        body = self.json_body(strict=False)
        category = body.get("category", self.query.get("category", ""))
        raw_ids = body.get("excludedIds", self.query.get("excludedIds", []))
        if isinstance(raw_ids, str):
            raw_ids = [x for x in re.split(r"[,\s]+", raw_ids) if x]
        ids = []
        for x in raw_ids if isinstance(raw_ids, list) else []:
            try:
                ids.append(int(x))
            except (TypeError, ValueError):
                pass
        bank, chart = self.bank, controller == "carteggio"
        cats = (3, 4) if chart else (1, 2)
        pool = bank.charts if chart else bank.cards
        dto = bank.chart_dto if chart else bank.card_dto
        if controller == "topics" or action == "topics":
            allowed = cats
            if category not in (None, "") and chart:
                allowed = (bank.resolve_category(category, cats),)
            topics = sorted((t for t in bank.topics.values() if t["category_id"] in allowed), key=lambda t: t["id"])
            return self.reply([bank.topic_dto(t, chart) for t in topics], "Argomenti caricati.")
        if action == "allquestions":
            return self.reply([dto(q) for q in pool], "Domande caricate.")
        if action == "questioncounts":
            allowed = (1, 2, 3, 4) if not chart else cats
            if category not in (None, ""):
                allowed = (bank.resolve_category(category, allowed),)
            return self.reply(bank.counts(allowed), "Conteggi calcolati.")
        if action == "randomquestions":
            cat = bank.resolve_category(category, cats)
            picks = bank.pick([q for q in pool if bank.cat_of(q) == cat], set(ids), PAGE_SIZE)
            return self.reply([dto(q) for q in picks], "Domande estratte." if picks else "Nessuna nuova domanda disponibile.")
        if action == "topicquestions":
            topic = bank.resolve_topic(category, cats)
            picks = bank.pick([q for q in pool if q["topic_id"] == topic], set(ids), PAGE_SIZE)
            return self.reply([dto(q) for q in picks], "Domande estratte." if picks else "Nessuna nuova domanda disponibile.")
        if action == "questionsbyids":
            by_id = {q["id"]: q for q in pool}
            return self.reply([dto(by_id[i]) for i in dict.fromkeys(ids) if i in by_id], "Domande caricate.")
        if action == "examquestions":
            cat = bank.resolve_category(category, cats)
            return self.reply([dto(q) for q in bank.exam(pool, cat, set(ids))], "Scheda d'esame pronta.")
        raise ApiError("x0404", "Azione non trovata: %s/%s." % (controller, action), data=[], status=404)

    # --- account ---
    def login_or_terms(self, u, accepted):
        """LoginResponse for u, or the terms step (xTERMNOITACCEPTED / xTUPD) with a temp token in data.jwt."""
        st = self.store
        if u.get("status") != "active":
            raise ApiError("xDISABLED", "Account non attivo.")
        if u.get("terms_version") != st.terms_version:
            if not accepted:
                first = not u.get("terms_version")
                data = {"jwt": st.temp_token(u["id"]), "refreshToken": "", "user": user_json(u)}
                raise ApiError("xTERMNOITACCEPTED" if first else "xTUPD",
                               "Per continuare devi accettare i termini e le condizioni d'uso." if first else
                               "I termini e le condizioni d'uso sono stati aggiornati: per continuare devi accettarli.",
                               data=data)
            with st.lock:
                u["terms_version"], u["terms_acceptance_date"] = st.terms_version, iso(time.time())
        with st.lock:
            u["last_login"] = iso(time.time())
        access, refresh = st.issue_pair(u["id"])
        return self.reply({"jwt": access, "refreshToken": refresh, "user": user_json(u)}, "Accesso effettuato. Bentornato, %s!" % (u["first_name"] or u["username"]))

    def user_login(self, method):
        b = self.json_body()
        email, password = str(b.get("email") or "").strip(), b.get("password") or ""
        if not email or not password:
            raise ApiError("xMISSING", "Email e password sono obbligatori.")
        u = self.store.find(email)
        if u and not u.get("password"):
            raise ApiError("xGOOGLEONLY", "Questo account usa l'accesso con Google: accedi con Google oppure usa 'Password dimenticata' per impostarne una.")
        if not u or not check_password(u["password"], str(password)):
            raise ApiError("xWRONGCRED", "Email o password non corretti.")
        return self.login_or_terms(u, truthy(b.get("accepted_terms", b.get("acceptedTerms", False))))

    def accept_terms(self, method):
        b = self.json_body()
        u = self.store.take_temp(b.get("tempToken") or b.get("temp_token") or b.get("token"))
        if not u:
            raise ApiError("xTEMPTOKEN", "Richiesta di accettazione scaduta o non valida: effettua di nuovo l'accesso.")
        return self.login_or_terms(u, True)

    def google_login(self, method):
        b = self.json_body()
        token = b.get("id_token") or b.get("idToken") or b.get("token") or ""
        accepted = truthy(b.get("accepted_terms", b.get("acceptedTerms", False)))
        if str(b.get("provider") or "google").lower() != "google":
            raise ApiError("xPROVIDER", "Provider non supportato.")
        st = self.store
        # After the terms screen the app sends back the temp token it got, in place of the ID token.
        if str(token).startswith("tt_"):
            with st.lock:
                rec = st.s["temp"].get(token)
                u = st.user(rec["uid"]) if rec and rec["exp"] > time.time() else None
                if not u:
                    raise ApiError("xTEMPTOKEN", "Richiesta di accettazione scaduta o non valida: ripeti l'accesso con Google.")
                if accepted:
                    st.take_temp(token)
            return self.login_or_terms(u, accepted)
        claims = decode_google_token(token)
        sub, email = str(claims["sub"]), claims["email"].lower()
        with st.lock:
            u = st.by_google(sub)
            if not u:
                other = st.by_email(email)
                if other and other.get("google_sub"):
                    raise ApiError("xGLINKED", "Questa email è già collegata a un altro account Google.")
                if other:
                    raise ApiError("x0PWD_2CONNECT", "Esiste già un account registrato con questa email: inserisci la password per collegarlo a Google.")
                first = claims.get("given_name") or (claims.get("name") or "").split(" ")[0] or None
                last = claims.get("family_name") or " ".join((claims.get("name") or "").split(" ")[1:]) or None
                base = ".".join(x for x in (first, last) if x) or email.split("@")[0]
                u = st.create_user(st.unique_username(base), first, last, email, google_sub=sub,
                                   picture=None)
                st.save()
                log("new Google user %s (%s)" % (u["username"], email))
        return self.login_or_terms(u, accepted)

    def link_social(self, method):
        b = self.json_body()
        provider_id = str(b.get("provider_id") or b.get("providerId") or "")
        email, password = str(b.get("email") or "").strip().lower(), b.get("password") or ""
        if str(b.get("provider") or "google").lower() != "google":
            raise ApiError("xPROVIDER", "Provider non supportato.")
        if not provider_id or not password:
            raise ApiError("xMISSING", "Dati insufficienti per il collegamento.")
        sub = provider_id
        if provider_id.count(".") >= 2:   # the app sends the Google ID token itself as provider_id
            claims = decode_google_token(provider_id)
            sub = str(claims["sub"])
            if email and email != claims["email"].lower():
                raise ApiError("xLINKEMAIL", "L'email indicata non corrisponde a quella dell'account Google.")
            email = claims["email"].lower()
        st = self.store
        with st.lock:
            u = st.by_email(email)
            if not u or not check_password(u.get("password"), str(password)):
                raise ApiError("xWRONGCRED", "Email o password non corretti.")
            owner = st.by_google(sub)
            if (owner and owner["id"] != u["id"]) or (u.get("google_sub") and u["google_sub"] != sub):
                raise ApiError("xGLINKED", "L'account è già collegato a un altro profilo Google.")
            u["google_sub"], u["updated_at"] = sub, iso(time.time())
            st.save()
        return self.reply(None, "Account Google collegato correttamente.", code="U_LINK_OK")

    def check_profile_fields(self, f, with_password):
        errors = []
        if not USERNAME_RE.match(f.get("username", "").strip()):
            errors.append("il nome utente deve avere 3-30 caratteri tra lettere, numeri, punto, trattino e underscore")
        for key, label in (("firstname", "il nome"), ("lastname", "il cognome")):
            value = f.get(key, "").strip()
            if len(value) > 50 or (not value and (key == "firstname" or with_password)):
                errors.append("%s è obbligatorio (max 50 caratteri)" % label)
        if not EMAIL_RE.match(f.get("email", "").strip()):
            errors.append("l'indirizzo email non è valido")
        if with_password:
            problem = password_problem(f.get("password", ""))
            if problem:
                errors.append(problem)
            if not f.get("gdprAcceptedAt", "").strip() or not f.get("gdprVersion", "").strip():
                errors.append("è necessario accettare l'informativa sulla privacy")
        return errors

    def save_picture(self, file, old=None):
        data = file["data"]
        ext, _ = image_type(data)
        if not ext or len(data) > MAX_PICTURE:
            raise ApiError("xIMAGE", "Immagine del profilo non valida: usa un file JPEG o PNG di al massimo 5 MB.", data={})
        name = "%s.%s" % (secrets.token_hex(12), ext)
        with open(os.path.join(self.store.pictures, name), "wb") as out:
            out.write(data)
        if old:
            self.store.remove_file(self.store.pictures, old)
        return name

    def register(self, method):
        f, files = self.form()
        errors = self.check_profile_fields(f, with_password=True)
        if errors:
            raise ApiError("xVALIDATION", "Controlla i dati inseriti: %s." % "; ".join(errors), data={})
        st = self.store
        with st.lock:
            if st.by_email(f["email"]):
                raise ApiError("xEMAIL_TAKEN", "Esiste già un account registrato con questa email.", data={})
            if st.by_username(f["username"]):
                raise ApiError("xUSERNAME_TAKEN", "Il nome utente scelto è già in uso.", data={})
            pic = files.get("profile_pic_file")
            picture = self.save_picture(pic) if pic and pic["data"] else None
            u = st.create_user(f["username"].strip(), f["firstname"].strip(), f["lastname"].strip(), f["email"].strip(),
                               password=f["password"], terms_version=f["gdprVersion"].strip(),
                               terms_date=iso(time.time()), gdpr_accepted_at=f["gdprAcceptedAt"].strip(), picture=picture)
            st.save()
        st.mail(u["email"], "Benvenuto a bordo!",
                "Ciao %s,\nla registrazione è stata completata. Accedi con la tua email e la password scelta.\n"
                % u["first_name"])
        return self.reply({}, "Registrazione completata! Ora puoi accedere con email e password.")

    def forgot_password(self, method):
        b = self.json_body()
        email = str(b.get("email") or "").strip().lower()
        if not EMAIL_RE.match(email):
            raise ApiError("xVALIDATION", "Inserisci un indirizzo email valido.", data={})
        st = self.store
        with st.lock:
            u = st.by_email(email)
            if u:
                temp = "".join(secrets.choice("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789") for _ in range(10))
                u["reset"] = dict(hash_password(temp), exp=time.time() + TEMP_PASSWORD_TTL)
                st.save()
        if u:
            st.mail(email, "Password temporanea",
                    "Ciao %s,\nla tua password temporanea è: %s\nÈ valida 30 minuti: usala nell'app per impostare una nuova password.\n"
                    % (u["first_name"] or u["username"], temp))
        return self.reply({}, "Se l'indirizzo è registrato riceverai a breve un'email con la password temporanea.")

    def reset_password(self, method):
        b = self.json_body()
        email, temp, new = (str(b.get(k) or "").strip() for k in ("email", "temporaryPassword", "newPassword"))
        if not email or not temp or not new:
            raise ApiError("xMISSING", "Email, password temporanea e nuova password sono obbligatorie.", data={})
        st = self.store
        with st.lock:
            u = st.by_email(email)
            rec = u and u.get("reset")
            if not rec or rec["exp"] <= time.time() or not check_password(rec, temp):
                raise ApiError("xTMPPWD", "Password temporanea non valida o scaduta.", data={})
            problem = password_problem(new)
            if problem:
                raise ApiError("xVALIDATION", "Nuova password non valida: %s." % problem, data={})
            u["password"], u["reset"], u["updated_at"] = hash_password(new), None, iso(time.time())
            st.revoke_sessions(u["id"])
        st.mail(u["email"], "Password modificata", "La password del tuo account è stata modificata.\n")
        return self.reply({}, "Password aggiornata. Ora puoi accedere con la nuova password.")

    def update_profile(self, method):
        u = self.require_user()
        f, files = self.form()
        errors = self.check_profile_fields(f, with_password=False)
        if errors:
            raise ApiError("xVALIDATION", "Controlla i dati inseriti: %s." % "; ".join(errors))
        st = self.store
        with st.lock:
            if st.by_email(f["email"], but=u["id"]):
                raise ApiError("xEMAIL_TAKEN", "Esiste già un account registrato con questa email.")
            if st.by_username(f["username"], but=u["id"]):
                raise ApiError("xUSERNAME_TAKEN", "Il nome utente scelto è già in uso.")
            pic = files.get("profile_pic_file")
            if pic and pic["data"]:
                u["profile_pic"] = self.save_picture(pic, old=u.get("profile_pic"))
            elif truthy(f.get("removeProfilePicture", "false")) and u.get("profile_pic"):
                st.remove_file(st.pictures, u["profile_pic"])
                u["profile_pic"] = None
            u.update(username=f["username"].strip(), first_name=f["firstname"].strip(), last_name=f["lastname"].strip(),
                     email=f["email"].strip().lower(), updated_at=iso(time.time()))
            st.save()
            refresh = st.s["access"][self.token]["refresh"]
        return self.reply({"jwt": self.token, "refreshToken": refresh, "user": user_json(u)}, "Profilo aggiornato con successo.")

    def get_profile(self, method):
        u = self.require_user()
        pic = u.get("profile_pic")
        return self.reply({"username": u["username"], "firstname": u["first_name"] or "", "lastname": u["last_name"] or "",
                           "email": u["email"], "profilePictureUrl": self.base_url() + "images/users/" + pic if pic else None},
                          "Profilo caricato.")

    def token_renew(self, method):
        b = self.json_body()
        rt = b.get("refreshToken") or b.get("refresh_token")
        if not rt:
            raise ApiError("xNLIN", "Utente non autenticato: effettua il login.", data=[])
        st = self.store
        with st.lock:
            rec = st.s["refresh"].get(str(rt))
            if not rec or rec.get("revoked") or not st.user(rec["uid"]):
                raise ApiError("xREVK", "Sessione revocata: effettua di nuovo il login.", data=[])
            if rec["exp"] <= time.time():
                raise ApiError("xRELG", "Sessione scaduta: effettua di nuovo il login.", data=[])
            rec["revoked"] = True   # refresh tokens are single use: each renewal hands out a new pair
            access, refresh = st.issue_pair(rec["uid"])
        return self.reply([{"accessToken": access, "refreshToken": refresh}], "Token rinnovato.")

    def settings(self, method):
        u = self.require_user()
        st = self.store
        if method == "GET":
            return self.reply(st.settings(u), "Impostazioni caricate.")
        b = self.json_body()
        push, mail = b.get("pushEnabled"), b.get("emailEnabled")
        if not isinstance(push, bool) or not isinstance(mail, bool):
            raise ApiError("xVALIDATION", "Dati non validi: pushEnabled ed emailEnabled devono essere true o false.", data={})
        with st.lock:
            s = st.settings(u)
            s.update(push_notifications_enabled=push, email_notifications_enabled=mail, updated_at=iso(time.time()))
            st.save()
        return self.reply({}, "Impostazioni aggiornate.")

    def request_data(self, method):
        u = self.require_user()
        st = self.store
        now = time.time()
        name = secrets.token_urlsafe(24) + ".json"
        with st.lock:
            export = {"exported_at": iso(now),
                      "account": {k: u.get(k) for k in ("id", "uuid", "username", "first_name", "last_name", "email", "role",
                                                        "status", "profile_pic", "created_at", "updated_at", "last_login")},
                      "privacy": {k: u.get(k) for k in ("terms_version", "terms_acceptance_date", "gdpr_accepted_at")},
                      "google_account_linked": bool(u.get("google_sub")),
                      "settings": st.settings(u)}
            with open(os.path.join(st.exports_dir, name), "w", encoding="utf-8") as f:
                json.dump(export, f, ensure_ascii=False, indent=2)
            exp = now + EXPORT_VALIDITY_HOURS * 3600
            st.s["exports"][name] = {"uid": u["id"], "exp": exp}
            st.save()
        link = "gdpr/" + name
        st.mail(u["email"], "I tuoi dati personali",
                "Ciao %s,\npuoi scaricare i tuoi dati da questo link (valido %d ore, serve aver effettuato l'accesso):\n%s%s\n"
                % (u["first_name"] or u["username"], EXPORT_VALIDITY_HOURS, self.base_url(), link))
        return self.reply({"download_link": link, "expires_at": iso(exp), "validity_hours": EXPORT_VALIDITY_HOURS,
                           "emailed": True}, "I tuoi dati sono pronti: il link è stato inviato anche via email.")

    def delete_account(self, method):
        u = self.require_user()
        self.store.delete_user(u["id"])
        self.store.mail(u["email"], "Account eliminato",
                        "Ciao %s,\nil tuo account e i dati collegati sono stati eliminati.\n" % (u["first_name"] or u["username"]))
        return self.reply({}, "Account eliminato definitivamente.")


class Server(ThreadingHTTPServer):
    daemon_threads = True
    request_queue_size = 128   # the default backlog of 5 resets connections under parallel tests


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's backend (local runs and tests).")
    ap.add_argument("--port", type=int, default=0, help="TCP port on 127.0.0.1 (0 = a free port)")
    ap.add_argument("--state-dir", help="where state.json, mail.jsonl, pictures and exports go (default: new temp dir)")
    ap.add_argument("--token-ttl", type=int, default=900, help="access token lifetime in seconds (default 900)")
    ap.add_argument("--refresh-ttl", type=int, default=30 * 86400, help="refresh token lifetime in seconds (default 30 days)")
    ap.add_argument("--terms-version", help="current terms version (default: from data/accounts.json)")
    ap.add_argument("--no-seed", action="store_true", help="do not create the test accounts of data/accounts.json")
    args = ap.parse_args()

    with open(os.path.join(DATA_DIR, "accounts.json"), encoding="utf-8") as f:
        accounts = json.load(f)
    state_dir = os.path.abspath(args.state_dir) if args.state_dir else tempfile.mkdtemp(prefix="ulysses-stub-")
    os.makedirs(state_dir, exist_ok=True)
    store = Store(state_dir, args.token_ttl, args.refresh_ttl,
                  args.terms_version or accounts["current_terms_version"], [] if args.no_seed else accounts["users"])
    httpd = Server(("127.0.0.1", args.port), Handler)
    httpd.store, httpd.bank, httpd.apk = store, QuizBank(os.path.join(DATA_DIR, "quiz.json")), build_apk()

    def stop(signum, frame):
        raise SystemExit(0)

    signal.signal(signal.SIGTERM, stop)
    print("PORT %d" % httpd.server_address[1], flush=True)
    print("STATE_DIR %s" % state_dir, flush=True)
    log("listening on http://127.0.0.1:%d/ulysses/ (state in %s)" % (httpd.server_address[1], state_dir))
    try:
        httpd.serve_forever(poll_interval=0.5)
    except (KeyboardInterrupt, SystemExit):
        pass
    finally:
        httpd.server_close()
        store.save()
        log("stopped")


if __name__ == "__main__":
    main()
