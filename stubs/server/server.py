#!/usr/bin/env python3
# Stand-in for the company's logistics server (which can't be had): a small working replacement,
# Python 3 standard library only. It answers every action NetTask sends, in the shapes the app's
# parsers read, computed from its data file (data.json beside it): codes issued per phone and
# checked, sessions by cookie, a stored profile, lists paged from the waybills of the driver.
# Issued codes are printed on stdout (the stand-in for the SMS / voice gateway), one line each:
#   SMS code for 13800000001: 123456
#   VOICE code for 13800000001: 123456
# Usage: python3 server.py [--port 8018] [--data data.json]   (listens on 127.0.0.1)
# State lives in memory; a restart starts again from the data file.

import argparse
import io
import json
import os
import secrets
import sys
import threading
import time
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HOST = "127.0.0.1"
COOKIE_NAME = "SESSIONID"

# 状态，全部在内存中
lock = threading.Lock()
db = {}          # 数据文件的内容（资料修改也写在这里）
codes = {}       # phone -> {"code", "kind", "time"}，只保留最后一次发出的验证码
sessions = {}    # token -> uid
current = {}     # uid -> 最新登录的 token，更早的 token 答 402
reports = {}     # uid -> {"position": {...}, "online": {...}}
apk = b""
port = 8018


class Fail(Exception):
    def __init__(self, code):
        self.code = code


def reply(data=None, code="000", meta=None):
    r = {"status": 0 if code == "000" else 1, "error": {"code": code}, "data": data if data is not None else {}}
    if meta is not None:
        r["meta"] = meta
    return r


def num(x):
    x = round(x, 2)
    return int(x) if x == int(x) else x


def param(q, name):
    v = q.get(name, "").strip()
    if v == "":
        raise Fail("100")
    return v


def page_no(q):
    v = param(q, "page_no")
    if not v.isdigit():
        raise Fail("100")
    return int(v)


def paged(rows, page, with_total=True):
    size = db["page_size"]
    if page > 0 and page * size >= len(rows):
        raise Fail("203")
    d = {"has_more": (page + 1) * size < len(rows), "result": rows[page * size:(page + 1) * size]}
    if with_total:
        d["total_number"] = len(rows)
    return d


def driver_by(key, value):
    for d in db["drivers"]:
        if d[key] == value:
            return d
    return None


def company(corp_id):
    for c in db["companies"]:
        if c["corp_id"] == corp_id:
            return c
    return None


def records(uid):
    rs = [r for r in db["carrecords"] if r["uid"] == uid]
    return sorted(rs, key=lambda r: (r["start_date"], r["carrecord_id"]), reverse=True)


def money(rs):
    freight = sum(s["freight"] for r in rs for s in r["stops"])
    paid = sum(s["paid"] for r in rs for s in r["stops"])
    return {"freight": num(freight), "paid": num(paid), "unpaid": num(freight - paid)}


def record_row(r):
    row = {"carrecord_id": r["carrecord_id"], "start_city": r["start_city"], "to_city": r["stops"][-1]["city"],
           "start_date": r["start_date"]}
    row.update(money([r]))
    return row


def corp_records(uid, q):
    corp_id = param(q, "corp_id")
    rs = [r for r in records(uid) if r["corp_id"] == corp_id]
    if company(corp_id) is None or not rs:
        raise Fail("202")
    return rs


# ---------------- 各个接口 ----------------

def issue_code(q, kind):
    phone = param(q, "phone")
    if driver_by("phone", phone) is None:
        raise Fail("101")
    code = "%06d" % secrets.randbelow(1000000)
    codes[phone] = {"code": code, "kind": kind, "time": time.time()}
    print("%s code for %s: %s" % (kind, phone, code), flush=True)
    return reply()


def login(q, handler):
    phone = param(q, "phone")
    d = driver_by("phone", phone)
    if d is None:
        raise Fail("101")
    issued = codes.get(phone)
    if issued is None:
        raise Fail("103")
    if time.time() - issued["time"] > db.get("code_ttl_seconds", 300):
        raise Fail("104")
    if q.get("auth_code", "").strip() != issued["code"]:
        raise Fail("102")
    del codes[phone]  # 一个验证码只能登录一次
    token = secrets.token_hex(16)
    sessions[token] = d["uid"]
    current[d["uid"]] = token
    handler.cookie = token
    return reply(meta={"uid": d["uid"], "slog_id": secrets.token_hex(8)})


def logout(q, uid, token):
    sessions.pop(token, None)
    if current.get(uid) == token:
        del current[uid]
    return reply()


def update(q, handler):
    v = q.get("app_version_code", "").strip()
    if not v.isdigit():
        raise Fail("100")
    ver = db["version"]
    code = int(v)
    if code >= ver["latest_version_code"]:
        action = 1
    elif code >= ver["min_version_code"]:
        action = 2
    else:
        action = 3
    host = handler.headers.get("Host") or "%s:%d" % (HOST, port)
    return reply({"action": action, "latest_version_code": ver["latest_version_code"],
                  "latest_version_name": ver["latest_version_name"],
                  "download_url": "http://%s/download/%s.apk" % (host, ver["latest_version_name"])})


def check_userinfo(q, uid):
    return reply({"result": {"update_time": driver_by("uid", uid)["update_time"]}})


def get_userinfo(q, uid):
    d = driver_by("uid", uid)
    return reply({"result": {"name": d["name"], "addr": d["addr"], "description": d["description"]}})


def submit_userinfo(q, uid):
    if "name" not in q or "addr" not in q or "description" not in q:
        raise Fail("100")
    t = q.get("time", "").strip()
    if t == "":
        t = time.strftime("%Y%m%d%H%M%S")
    elif len(t) != 14 or not t.isdigit():
        raise Fail("100")
    d = driver_by("uid", uid)
    d.update(name=q["name"], addr=q["addr"], description=q["description"], update_time=t)
    return reply()


def contacts(q, uid):
    result = []
    for c in sorted({r["corp_id"] for r in records(uid)}):
        corp = company(c)
        row = {k: corp[k] for k in ("corp_id", "corp_name", "main_name", "main_phone", "corp_tel") if k in corp}
        row.update(money([r for r in records(uid) if r["corp_id"] == c]))
        result.append(row)
    return reply({"result": result})


def contact_detail(q, uid):
    page = page_no(q)
    rows = [{k: v for k, v in record_row(r).items() if k not in ("paid", "unpaid")} for r in corp_records(uid, q)]
    return reply(paged(rows, page, False))


def waybills(state):
    def handle(q, uid):
        page = page_no(q)
        rows = []
        for r in records(uid):
            if r["state"] != state:
                continue
            corp = company(r["corp_id"])
            stops = [{k: v for k, v in s.items() if k not in ("freight", "paid")} for s in r["stops"]]
            rows.append({"carrecord_id": r["carrecord_id"], "settlement_info": {
                "corp_name": corp["corp_name"], "corp_id": corp["corp_id"],
                "begin": {"city": r["start_city"], "phone": corp["main_phone"], "date": r["start_date"]},
                "midways": [stops]}})
        return reply(paged(rows, page))
    return handle


def settled(r):
    return money([r])["unpaid"] == 0


def settle_corps(paid):
    def handle(q, uid):
        page = page_no(q)
        rows = []
        rs = [r for r in records(uid) if settled(r) == paid]
        for c in sorted({r["corp_id"] for r in rs}):
            row = {"corp_id": c, "corp_name": company(c)["corp_name"]}
            row.update(money([r for r in rs if r["corp_id"] == c]))
            rows.append(row)
        return reply(paged(rows, page))
    return handle


def settle_records(paid):
    def handle(q, uid):
        page = page_no(q)
        rows = [record_row(r) for r in corp_records(uid, q) if settled(r) == paid]
        return reply(paged(rows, page, False))
    return handle


def sums(stops, key):
    return num(sum(s[key] for s in stops))


def yundan_detail(q, uid):
    cid = param(q, "carrecord_id")
    for r in records(uid):
        if r["carrecord_id"] == cid:
            corp, st = company(r["corp_id"]), r["stops"]
            d = {"start_city": r["start_city"], "to_city": st[-1]["city"], "start_date": r["start_date"],
                 "name": corp["main_name"], "phone": corp["main_phone"], "addr": corp["addr"],
                 "order_count": sums(st, "orderCount"), "total_numbers": sums(st, "totalNumbers"),
                 "total_volume": sums(st, "totalVolume"), "total_receipt": sums(st, "receiptCount"),
                 "total_weight": sums(st, "totalWeight"), "remark": r["remark"]}
            d.update(money([r]))
            return reply({"result": d})
    raise Fail("201")


def stop_detail(q, uid):
    rid, to_uid = param(q, "record_id"), param(q, "user_id")
    for r in records(uid):
        for s in r["stops"]:
            if s["recordId"] == rid and s["toUid"] == to_uid:
                d = {"startCity": r["start_city"], "city": s["city"], "truckTime": r["start_date"],
                     "UserName": s["UserName"], "phone": s["phone1"], "addr": s["addr"]}
                for k in ("orderCount", "totalNumbers", "totalVolume", "receiptCount", "totalWeight", "remark"):
                    d[k] = s[k]
                d.update(transPrice=s["freight"], payPrice=s["paid"], unpaidPrice=num(s["freight"] - s["paid"]))
                return reply({"result": d})
    raise Fail("201")


def report(kind):
    def handle(q, uid):
        r = reports.setdefault(uid, {}).setdefault(kind, {"count": 0})
        r.update(count=r["count"] + 1, time=time.strftime("%Y%m%d%H%M%S"), params=q)
        print("%s report from driver %s (location_enable=%s)" % (kind.upper(), uid, q.get("location_enable", "")), flush=True)
        return reply()
    return handle


OPEN = {
    "/iplist/get_ip_list": lambda q, h: reply({"result": ["%s:%d" % (HOST, port)]}),
    "/Version/update": update,
    "/login/get_authcode": lambda q, h: issue_code(q, "SMS"),
    "/login/get_voicecode": lambda q, h: issue_code(q, "VOICE"),
    "/login/login": login,
}

SESSION = {
    "/user/check_userinfo": check_userinfo,
    "/user/get_userinfo": get_userinfo,
    "/user/submit_userinfo": submit_userinfo,
    "/contacts/get_contacts": contacts,
    "/contacts/get_contact_detail": contact_detail,
    "/carrecord/get_in_progress_list": waybills("in_progress"),
    "/carrecord/get_loading_list": waybills("loading"),
    "/carrecord/get_finished_list": waybills("finished"),
    "/Settlement/get_corps_unpaid": settle_corps(False),
    "/Settlement/get_yundan_unpaid": settle_records(False),
    "/Settlement/get_corps_paid": settle_corps(True),
    "/Settlement/get_yundan_paid": settle_records(True),
    "/Settlement/get_yundan_detail": yundan_detail,
    "/carrecord/get_detail": stop_detail,
    "/eagleeyes/set_position": report("position"),
    "/user/submit_info": report("online"),
}


class Handler(BaseHTTPRequestHandler):

    def log_message(self, format, *args):
        pass

    def session_token(self):
        for part in (self.headers.get("Cookie") or "").split(";"):
            name, _, value = part.strip().partition("=")
            if name == COOKIE_NAME:
                return value
        return ""

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/download/%s.apk" % db["version"]["latest_version_name"]:
            self.send(apk, "application/vnd.android.package-archive")
            return
        q = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        self.cookie = None
        try:
            with lock:
                if url.path in OPEN:
                    r = OPEN[url.path](q, self)
                elif url.path in SESSION:
                    token = self.session_token()
                    uid = sessions.get(token)
                    if uid is None:
                        raise Fail("401")
                    if current.get(uid) != token:
                        raise Fail("402")
                    r = SESSION[url.path](q, uid)
                elif url.path == "/login/loginout":
                    token = self.session_token()
                    if token not in sessions:
                        raise Fail("401")
                    r = logout(q, sessions[token], token)
                else:
                    raise Fail("404")
        except Fail as f:
            r = reply(code=f.code)
        except Exception as e:
            print("error on %s: %r" % (self.path, e), file=sys.stderr)
            r = reply(code="501")
        self.send(json.dumps(r, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def send(self, body, ctype):
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        if getattr(self, "cookie", None):
            # LocalStringRequest 按 "Set-Cookie ... ;" 取值，分号不能少
            self.send_header("Set-Cookie", "%s=%s; Path=/" % (COOKIE_NAME, self.cookie))
        self.end_headers()
        self.wfile.write(body)


def build_apk(name):
    # 可下载的安装包替身：内存中的一个小 zip
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_STORED) as z:
        z.writestr("README.txt", "stand-in package %s\n" % name)
        z.writestr("assets/filler.bin", bytes((i * 31 + 7) % 251 for i in range(48 * 1024)))
    return buf.getvalue()


def main():
    global db, apk, port
    ap = argparse.ArgumentParser(description="stand-in for the logistics server")
    ap.add_argument("--port", type=int, default=8018)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = ap.parse_args()
    port = args.port
    with open(args.data, encoding="utf-8") as f:
        db = json.load(f)
    apk = build_apk(db["version"]["latest_version_name"])
    server = ThreadingHTTPServer((HOST, port), Handler)
    server.daemon_threads = True
    print("logistics stand-in listening on %s:%d" % (HOST, port), file=sys.stderr, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
