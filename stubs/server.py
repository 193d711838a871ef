#!/usr/bin/env python3
"""Stand-in for the production server that the TV app reads.

A small working replacement of that server, for running and testing the app here: Python 3
standard library only, one file plus its data file (data.json beside this file unless --data says
otherwise). It listens on 127.0.0.1, port 8058 (ServerConfig's default) unless --port says otherwise.

Every answer is computed, per request, from the data file (it is read again on each request, so an
edit shows at once): filters, counts, sums, per-day series, pages and the login check. Dates in the
data are day offsets from today (0 = today, -3 = three days ago), so the screens have current data
whenever this runs.

Answers are {"code": 0, "msg": ..., "data": ...}. Paths are matched after repeated slashes are
folded, since the app puts a '/' after a base that already ends in '/'. When the data says login is
needed, an API call without a valid token in Authorization answers code 401.

    python3 stubs/server.py [--port 8058] [--data stubs/data.json]
"""
import argparse
import hashlib
import json
import math
import os
import re
import struct
import zlib
from datetime import date, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

STATUS_NAMES = ["待生产", "生产中", "已完成", "交货超期", "交货预警", "加急"]  # CompanyData.TASK_NAMES
LOOK_NAMES = {1: "WaitProduct", 2: "MiddleProduct", 3: "DoneProduct",    # TvLookApi.look*Path
              4: "DeliveryOverdue", 5: "DeliveryAlert", 6: "UrgentProduction"}


class ApiError(Exception):
    def __init__(self, code, msg):
        super().__init__(msg)
        self.code, self.msg = code, msg


def as_int(v, default=None):
    """A number or a numeric string from a query or body; anything else gives default."""
    try:
        return int(str(v).strip())
    except (TypeError, ValueError):
        return default


def day_str(offset):
    return (date.today() + timedelta(days=offset)).isoformat()


def offset_of(text):
    """'yyyy-MM-dd[ HH:mm:ss]' -> day offset from today, or None."""
    try:
        return (date.fromisoformat(str(text)[:10]) - date.today()).days
    except ValueError:
        return None


def pct(part, whole):
    return round(part * 100.0 / whole, 1) if whole else 0.0


class Data:
    """The data file, indexed, with each product's derived quantities."""

    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            raw = json.load(f)
        self.settings, self.version = raw["settings"], raw["version"]
        self.depts, self.users, self.customers = raw["departments"], raw["users"], raw["customers"]
        self.crafts, self.products, self.reports = raw["crafts"], raw["products"], raw.get("reports", [])
        self.dept_by = {d["id"]: d for d in self.depts}
        self.user_by = {u["id"]: u for u in self.users}
        self.craft_by = {c["id"]: c for c in self.crafts}
        self.cust_by = {c["id"]: c for c in self.customers}
        self.product_by = {p["id"]: p for p in self.products}
        for p in self.products:
            p["toProduce"] = max(p["num"] - p["produced"] - p.get("closed", 0), 0)
            p["toTest"] = max(p["produced"] - p["tested"], 0)
            p["toDeliver"] = max(p["tested"] - p["failed"] - p["delivered"], 0)
            p["staff"] = {s["staff"] for s in p["route"]}
            p["deptIds"] = {self.user_by[s]["dept"] for s in p["staff"] if s in self.user_by}

    # ---- login -------------------------------------------------------------------------------
    @staticmethod
    def token_of(user):
        return hashlib.sha256(("%s:%s:%s" % (user["id"], user["account"], user["password"])).encode()).hexdigest()

    def token_ok(self, header):
        token = re.sub(r"^Bearer\s+", "", (header or "").strip())
        return bool(token) and any(self.token_of(u) == token for u in self.users)

    # ---- scopes ------------------------------------------------------------------------------
    def users_in(self, dept_id):
        return [u for u in self.users if dept_id is None or u["dept"] == dept_id]

    def done_recently(self, p):
        return p["status"] == 3 and (p.get("doneDay") or 0) >= -self.settings.get("recentDoneDays", 30)

    def order_stats(self, ps):
        """wait / producing / done-lately orders, items and quantities; to-test and to-deliver."""
        out = {}
        for key, group in (("wait", [p for p in ps if p["status"] == 1]),
                           ("producing", [p for p in ps if p["status"] == 2]),
                           ("done", [p for p in ps if self.done_recently(p)])):
            out[key + "OrderNum"] = len({p["order"] for p in group})
            out[key + "OrderProductNum"] = len(group)
            out[key + "OrderProductSum"] = sum(p["num"] for p in group)
        for key, field in (("testingTobo", "toTest"), ("deliverTobo", "toDeliver")):
            group = [p for p in ps if p[field] > 0]
            out[key + "OrderNum"] = len({p["order"] for p in group})
            out[key + "Count"] = len(group)
            out[key + "Num"] = sum(p[field] for p in group)
        return out

    def report_stats(self, user_ids=None, lo=0, hi=0):
        """Scan reports (报工) between day offsets lo..hi, by the given users (None: everyone)."""
        rs = [r for r in self.reports if lo <= r["day"] <= hi and (user_ids is None or r["user"] in user_ids)]
        orders = {self.product_by[r["product"]]["order"] for r in rs if r["product"] in self.product_by}
        return {"reportOrderNum": len(orders), "reportItemNum": len({r["product"] for r in rs}),
                "reportNum": float(sum(r["qty"] for r in rs))}

    def statistics(self, total, ps, dept_id=None, reports=None):
        users = self.users_in(dept_id)
        depts = [d for d in self.depts if dept_id is None or d["id"] == dept_id]
        out = {"total": total, "sysUserNum": len(users), "userTotal": len(self.users),
               "realityUserNum": sum(d.get("headcount", 0) for d in depts)}
        out.update(self.order_stats(ps))
        out.update(reports if reports is not None else self.report_stats({u["id"] for u in users}))
        return out

    # ---- status boards -------------------------------------------------------------------------
    @staticmethod
    def due(p, time_type):
        return p["customerDay"] if time_type == 1 else p["workshopDay"]

    def board(self, body, status):
        """Products of one status board, filtered by the lookQueryBody fields."""
        tt, day = as_int(body.get("timeType"), 0), as_int(body.get("day"))
        customer, craft = as_int(body.get("customer")), as_int(body.get("craft"))
        dept = as_int(body.get("departmentId")) if body.get("type") == "department" else None
        alert = self.settings.get("alertDays", 3)

        def on_board(p):
            is_open, d = p["status"] in (1, 2), self.due(p, tt)
            return {1: p["status"] == 1, 2: p["status"] == 2, 3: p["status"] == 3, 4: is_open and d < 0,
                    5: is_open and 0 <= d <= alert, 6: is_open and p.get("urgent")}.get(status, p["status"] == 1)

        ps = [p for p in self.products if on_board(p)
              and (customer is None or p["customer"] == customer)
              and (craft is None or any(s["craft"] == craft for s in p["route"]))
              and (dept is None or dept in p["deptIds"])
              and (not day or abs(self.due(p, tt)) <= day)]
        return sorted(ps, key=lambda p: (self.due(p, tt), p["id"])), tt

    def product_row(self, p, tt):
        cust = self.cust_by.get(p["customer"], {})
        return {"productId": p["id"], "ouserReferred": cust.get("referred", ""),
                "referredAdd": cust.get("referredAdd", ""), "code": p["code"], "name": p["name"],
                "figureNumber": p["figureNumber"], "num": p["num"], "produceToboNum": p["toProduce"],
                "produceNum": p["produced"], "testingTobeNum": p["toTest"], "deliverWaitNum": p["toDeliver"],
                "unit": p["unit"], "deliverDate": day_str(self.due(p, tt)),
                "craftName": "→".join(self.craft_by[s["craft"]]["name"] for s in p["route"] if s["craft"] in self.craft_by)}

    def look_count(self, ps, tt):
        def part(group, field="num"):
            return len(group), sum(p[field] for p in group)
        out = {}
        for key, group in (("today", [p for p in ps if self.due(p, tt) == 0]),
                           ("before", [p for p in ps if self.due(p, tt) < 0]),
                           ("future", [p for p in ps if self.due(p, tt) > 0])):
            out[key + "ProductCount"], out[key + "ProductNum"] = part(group)
        out["productToboCount"], out["productToboNum"] = part([p for p in ps if p["toProduce"] > 0], "toProduce")
        out["productMiddleCount"], out["productMiddleNum"] = part([p for p in ps if p["status"] == 2])
        out["produceCount"], out["produceNum"] = part([p for p in ps if p["produced"] > 0], "produced")
        out["testingToboCount"], out["testingToboNum"] = part([p for p in ps if p["toTest"] > 0], "toTest")
        out["deliverToboCount"], out["deliverToboNum"] = part([p for p in ps if p["toDeliver"] > 0], "toDeliver")
        out["productNum"], out["totalNum"] = part(ps)
        return out

    def look_trend(self, ps, tt, day):
        span = day or self.settings.get("chartDays", 7)
        points = []
        for off in range(-span, span + 1):
            g = [p for p in ps if self.due(p, tt) == off]
            points.append({"day": day_str(off), "productNum": len(g), "productTotalNum": sum(p["num"] for p in g),
                           "productToboNum": sum(p["toProduce"] for p in g),
                           "testingToboNum": sum(p["toTest"] for p in g),
                           "deliverToboNum": sum(p["toDeliver"] for p in g)})
        return points

    # ---- employee ------------------------------------------------------------------------------
    def employee_products(self, body):
        uid = as_int(body.get("userId"))
        wait, producing = bool(body.get("wait")), bool(body.get("producing"))
        if not wait and not producing:
            wait = producing = True
        ps = [p for p in self.products if uid in p["staff"]
              and ((wait and p["status"] == 1) or (producing and p["status"] == 2))]
        for flag, keep in (("today", lambda d: d == 0), ("before", lambda d: d < 0), ("future", lambda d: d > 0)):
            if body.get(flag):
                ps = [p for p in ps if keep(p["workshopDay"])]
        return sorted(ps, key=lambda p: (p["workshopDay"], p["id"]))

    # ---- data panel ------------------------------------------------------------------------------
    def time_range(self, body, default_days=None):
        """(lo, hi) day offsets from startTime / endTime; default the last default_days, or all."""
        lo, hi = offset_of(body.get("startTime")), offset_of(body.get("endTime"))
        if default_days:
            lo = -(default_days - 1) if lo is None else lo
            hi = 0 if hi is None else hi
            lo = max(lo, hi - 400)   # keep a per-day series short
        return lo, hi

    @staticmethod
    def within(off, lo, hi):
        return off is not None and (lo is None or off >= lo) and (hi is None or off <= hi)

    def dashboard(self, body):
        tt, (lo, hi) = as_int(body.get("timeType"), 0), self.time_range(body)
        ps = [p for p in self.products if self.within(self.due(p, tt), lo, hi)]
        production, produced = sum(p["num"] for p in ps), sum(p["produced"] for p in ps)
        closed = sum(p.get("closed", 0) for p in ps)
        tested, failed = sum(p["tested"] for p in ps), sum(p["failed"] for p in ps)
        def met_on(p):   # the day the due date was met: workshop = production done, customer = all shipped
            if tt == 1:
                shipped = p["delivered"] > 0 and p["delivered"] >= p["num"] - p.get("closed", 0) - p["failed"]
                return p.get("deliverDay") if shipped else None
            return p.get("doneDay") if p["status"] == 3 else None
        demand = [p for p in ps if self.due(p, tt) <= 0 or met_on(p) is not None]
        on_time = [p for p in demand if met_on(p) is not None and met_on(p) <= self.due(p, tt)]
        delivered, signed = sum(p["delivered"] for p in ps), sum(p["signed"] for p in ps)
        returned = sum(p["returned"] for p in ps)
        return {"completionRate": pct(produced, production), "productionNum": production, "producedNum": produced,
                "closeNum": closed, "notProducedNum": production - produced - closed,
                "testingPercentage": pct(tested - failed, tested), "testingNum": tested,
                "testingThroughNum": tested - failed, "testingNotNum": failed,
                "deliverPercentage": pct(len(on_time), len(demand)), "demandNum": len(demand),
                "onTimeNum": len(on_time), "deliverWaitNum": len([p for p in demand if met_on(p) is None]),
                "retentionRate": pct(signed - returned, delivered), "deliverTotalNum": delivered,
                "receivedNum": signed, "returnGoodsNum": returned}

    def trend(self, body, kind):
        lo, hi = self.time_range(body, default_days=30)
        points = []
        for off in range(lo, hi + 1):
            pt = dict.fromkeys(["orderNum", "productNum", "productTotalNum", "deliverNum", "deliver", "deliverItem",
                                "signNum", "returnNum", "orderValue", "deliverValue"], 0)
            pt["day"] = day_str(off)
            if kind == "order":
                g = [p for p in self.products if p["orderDay"] == off]
                pt.update(orderNum=len({p["order"] for p in g}), productNum=len(g),
                          productTotalNum=sum(p["num"] for p in g), orderValue=sum(p["num"] * p["price"] for p in g))
            else:
                g = [p for p in self.products if p.get("deliverDay") == off and p["delivered"] > 0]
                pt.update(deliverNum=len({p["order"] for p in g}), deliverItem=len(g),
                          deliver=sum(p["delivered"] for p in g), signNum=sum(p["signed"] for p in g),
                          returnNum=sum(p["returned"] for p in g),
                          deliverValue=sum(p["delivered"] * p["price"] for p in g))
            points.append(pt)
        return points


# ---- handlers: (data, query, body, request handler) -> data of the answer ---------------------------

def login(d, q, body, rq):
    account, password = str(body.get("account", "")).strip(), str(body.get("password", ""))
    user = next((u for u in d.users if u["account"] == account and u["password"] == password), None)
    if user is None:
        raise ApiError(1, "账号或密码错误")
    return d.token_of(user)


def version(d, q, body, rq):
    v = d.version
    host = rq.headers.get("Host") or "%s:%s" % rq.server.server_address[:2]
    return {"version": v["version"], "url": "http://%s/%s" % (host, v["file"].lstrip("/")),
            "content": v.get("content", ""), "force": bool(v.get("force"))}


def sys_user_statistics(d, q, body, rq):
    dept = as_int(q.get("deptId"))
    users = {u["id"] for u in d.users_in(dept)}
    return d.statistics(len(users), [p for p in d.products if p["staff"] & users], dept)


def user_row(d, u):
    ps = [p for p in d.products if u["id"] in p["staff"]]
    row = {"id": u["id"], "account": u["account"], "nickName": u["nickName"],
           "deptName": d.dept_by.get(u["dept"], {}).get("name", ""), "roleName": u.get("role", "")}
    row.update(d.order_stats(ps))
    row.update(d.report_stats({u["id"]}))
    return row


def dept_row(d, dp):
    row = {"id": dp["id"], "name": dp["name"], "newNumber": dp.get("headcount", 0),
           "number": len(d.users_in(dp["id"]))}
    row.update(d.order_stats([p for p in d.products if dp["id"] in p["deptIds"]]))
    return row


def craft_row(d, c):
    row = {"id": str(c["id"]), "code": c["code"], "name": c["name"], "abbreviations": c["abbreviations"]}
    row.update(d.order_stats([p for p in d.products if any(s["craft"] == c["id"] for s in p["route"])]))
    return row


def customer_row(d, c):
    row = {"id": str(c["id"]), "referred": c["referred"], "referredAdd": c["referredAdd"]}
    row.update(d.order_stats([p for p in d.products if p["customer"] == c["id"]]))
    return row


def over_view(d, q, body, rq):
    tt, (lo, hi) = as_int(body.get("timeType"), 0), d.time_range(body)
    ps = [p for p in d.products if d.within(d.due(p, tt), lo, hi)]
    reports = d.report_stats(None, 0 if lo is None else lo, 0 if hi is None else hi)
    return d.statistics(len(ps), ps, reports=reports)


def sys_user_info(d, q, body, rq):
    u = d.user_by.get(as_int(q.get("id")))
    if u is None:
        raise ApiError(1, "用户不存在")
    return {"id": u["id"], "account": u["account"], "nickName": u["nickName"],
            "deptName": d.dept_by.get(u["dept"], {}).get("name", ""), "roleName": u.get("role", ""),
            "phone": u.get("phone", ""), "email": u.get("email", "")}


def employee_list(d, q, body, rq):
    ps = d.employee_products(body)
    current, size = max(as_int(body.get("current"), 1), 1), max(as_int(body.get("size"), 10), 1)
    records = [d.product_row(p, 0) for p in ps[(current - 1) * size: current * size]]
    return {"records": records, "total": len(ps), "pages": math.ceil(len(ps) / size),
            "current": current, "size": size}


def product_craft(d, q, body, rq):
    p = d.product_by.get(as_int(q.get("productId")))
    if p is None:
        raise ApiError(1, "产品不存在")
    return {"productId": p["id"], "code": p["code"], "name": p["name"], "figureNumber": p["figureNumber"],
            "num": p["num"], "produceToboNum": p["toProduce"], "unit": p["unit"],
            "statusstr": STATUS_NAMES[p["status"] - 1], "routingVersion": p.get("routingVersion", ""),
            "blueprint": p.get("blueprint") or "",
            "craftList": [{"craftName": d.craft_by.get(s["craft"], {}).get("name", ""), "state": s["state"],
                           "staff": s["staff"]} for s in p["route"]]}


ROUTES = {
    ("GET", ""): lambda d, q, b, rq: {"server": "giantcollar stub", "today": day_str(0), "products": len(d.products)},
    ("GET", "tv/isLogin"): lambda d, q, b, rq: bool(d.settings.get("loginRequired")),
    ("POST", "tv/login"): login,
    ("GET", "tv/version"): version,
    ("GET", "dept/statistics"): lambda d, q, b, rq: d.statistics(len(d.depts), d.products),
    ("GET", "sysUser/statistics"): sys_user_statistics,
    ("GET", "metering/get/craftStatistics"): lambda d, q, b, rq: d.statistics(len(d.crafts), d.products),
    ("GET", "metering/get/customerStatistics/total"): lambda d, q, b, rq: d.statistics(len(d.customers), d.products),
    ("POST", "dataPanel/overView"): over_view,
    ("GET", "dept/orderStatistics"): lambda d, q, b, rq: [dept_row(d, x) for x in d.depts],
    ("GET", "sysUser/statistics/list"):
        lambda d, q, b, rq: [user_row(d, u) for u in d.users_in(as_int(q.get("deptId")))],
    ("POST", "metering/get/customerStatistics"): lambda d, q, b, rq: [customer_row(d, c) for c in d.customers],
    ("POST", "Customer/Find/list"): lambda d, q, b, rq: [
        {k: (str(c[k]) if k == "id" else c.get(k, "")) for k in ("id", "referred", "referredAdd", "contactName",
                                                                  "corporation")} for c in d.customers],
    ("GET", "craft/get"): lambda d, q, b, rq: [
        {"id": str(c["id"]), "code": c["code"], "name": c["name"], "abbreviations": c["abbreviations"]}
        for c in d.crafts],
    ("GET", "metering/get/craftStatistics/list"): lambda d, q, b, rq: [craft_row(d, c) for c in d.crafts],
    ("POST", "dataPanel/overView/company"): lambda d, q, b, rq: [
        {"id": x["id"], "name": x["name"], "number": len(d.users_in(x["id"]))} for x in d.depts],
    ("POST", "dataPanel/list"): lambda d, q, b, rq: d.dashboard(b),
    ("POST", "metering/get/orderChart"): lambda d, q, b, rq: d.trend(b, "order"),
    ("POST", "metering/get/deliverChart"): lambda d, q, b, rq: d.trend(b, "deliver"),
    ("GET", "sysUser/info"): sys_user_info,
    ("POST", "look/getEmployeeProductList"): employee_list,
    ("POST", "look/getEmployeeProductCount"): lambda d, q, b, rq: d.look_count(d.employee_products(b), 0),
    ("GET", "look/getEmployeeProductCraft"): product_craft,
}
for _st, _name in LOOK_NAMES.items():   # the status boards: list, count and chart per status 1..6
    ROUTES[("POST", "look/get%sList" % _name)] = lambda d, q, b, rq, st=_st: [
        d.product_row(p, tt) for ps, tt in [d.board(b, st)] for p in ps]
    ROUTES[("POST", "look/get%sCount" % _name)] = lambda d, q, b, rq, st=_st: d.look_count(*d.board(b, st))
    ROUTES[("POST", "look/get%sChart" % _name)] = lambda d, q, b, rq, st=_st: d.look_trend(
        *d.board(b, st), as_int(b.get("day")))
OPEN = {("GET", ""), ("GET", "tv/isLogin"), ("POST", "tv/login"), ("GET", "tv/version")}


def png(width, height, rgb):
    """A solid-colour RGB PNG."""
    def chunk(kind, payload):
        return struct.pack(">I", len(payload)) + kind + payload + struct.pack(">I", zlib.crc32(kind + payload))
    rows = (b"\x00" + bytes(rgb) * width) * height
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def update_file(v):
    """size bytes, the same for the same version: a sha256 chain seeded by the version."""
    out, block = bytearray(), ("giantcollar-tv-" + v["version"]).encode()
    while len(out) < v.get("size", 4096):
        block = hashlib.sha256(block).digest()
        out += block
    return bytes(out[:v.get("size", 4096)])


class Handler(BaseHTTPRequestHandler):
    server_version = "GiantCollarStub/1.0"

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        url = urlsplit(self.path)
        path = re.sub("/+", "/", url.path).strip("/")
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        body = {}
        length = as_int(self.headers.get("Content-Length"), 0)
        if length > 0:
            try:
                body = json.loads(self.rfile.read(length).decode("utf-8") or "{}")
            except ValueError:
                return self.answer(400, "请求体不是 JSON", None, status=400)
            body = body if isinstance(body, dict) else {}
        try:
            d = Data(self.server.data_path)
        except (OSError, ValueError, KeyError) as e:
            return self.answer(500, "数据文件无法读取: %s" % e, None, status=500)
        if method == "GET" and path == d.version["file"].strip("/"):
            return self.send_bytes(update_file(d.version), "application/vnd.android.package-archive")
        blueprints = {p["blueprint"].strip("/"): p for p in d.products if p.get("blueprint")}
        if method == "GET" and path in blueprints:
            seed = hashlib.md5(path.encode()).digest()
            return self.send_bytes(png(480, 320, (60 + seed[0] % 140, 90 + seed[1] % 120, 140 + seed[2] % 110)),
                                   "image/png")
        fn = ROUTES.get((method, path))
        if fn is None:
            return self.answer(404, "没有这个接口: %s /%s" % (method, path), None, status=404)
        if (method, path) not in OPEN and d.settings.get("loginRequired") \
                and not d.token_ok(self.headers.get("Authorization")):
            return self.answer(401, "未登录或登录已失效", None)
        try:
            self.answer(0, "操作成功", fn(d, query, body, self))
        except ApiError as e:
            self.answer(e.code, e.msg, None)

    def answer(self, code, msg, data, status=200):
        payload = json.dumps({"code": code, "msg": msg, "data": data}, ensure_ascii=False).encode("utf-8")
        self.send_bytes(payload, "application/json; charset=utf-8", status)

    def send_bytes(self, payload, content_type, status=200):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the TV app's production server.")
    ap.add_argument("--port", type=int, default=8058)
    ap.add_argument("--data", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"))
    args = ap.parse_args()
    Data(args.data)   # fail early on a broken data file
    httpd = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    httpd.data_path = args.data
    print("giantcollar stub server on http://127.0.0.1:%d/ (data: %s)" % (args.port, args.data), flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
