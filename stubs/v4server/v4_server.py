#!/usr/bin/env python3
"""Stand-in for the app's V4 JSON server, which can't be had here.

One program on Python's standard library, all state in memory. It serves under /api/yev4 the
envelope {success, data, message, error_code}, bearer tokens (access tokens expire, refresh tokens
rotate), and the endpoints that the app calls, with real rules: hashed passwords, SMS and email
codes that it issues and checks, balances that move with every change and log it.

No SMS or mail leaves this machine: each code it issues is printed on stdout as
    CODE sms <mobile> <code>      or      CODE email <address> <code>
and tests read it from there. What needs an outside service (speech transcription, AI grading,
the piano vendor's records, payment) is a plain deterministic stand-in inside it, said where it is.

The startup ad and the Android release are data that a test sets through /_test/startup-ad and
/_test/app-release; the ad's image and the APK are served from /_media/ with their real size and
SHA-256. With --tls a second listener serves HTTPS (a throwaway self-signed certificate for
localhost, made with openssl), and the ad's image is served there: the app downloads a first ad
only from an https address.

Start:  python3 stubs/v4server/v4_server.py --port 0 [--tls]   (0 = a free port; prints "LISTENING <port>",
        and with --tls first "TLS <port> <certificate file>")
"""
import argparse
import base64
import hashlib
import hmac
import json
import math
import os
import random
import re
import secrets
import ssl
import subprocess
import sys
import tempfile
import threading
import time
from datetime import date, datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
from zoneinfo import ZoneInfo

PREFIX = "/api/yev4"
LOCK = threading.RLock()
ACCESS_TTL = 900
TLS_PORT = None
REFRESH_TTL = 30 * 24 * 3600


class Fail(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def now_utc():
    return datetime.now(timezone.utc)


def iso(moment):
    return moment.astimezone(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def zone(name):
    try:
        return ZoneInfo(name or "UTC")
    except Exception:
        return ZoneInfo("UTC")


def local_now(tz_name):
    return now_utc().astimezone(zone(tz_name))


def local_label(moment, tz_name):
    return moment.astimezone(zone(tz_name)).strftime("%Y-%m-%d %H:%M")


def hash_password(password, salt=None):
    salt = salt or secrets.token_hex(8)
    digest = hashlib.pbkdf2_hmac("sha256", password.encode(), salt.encode(), 20000).hex()
    return f"{salt}${digest}"


def check_password(password, stored):
    salt, _ = stored.split("$", 1)
    return hmac.compare_digest(hash_password(password, salt), stored)


def number(value, field):
    try:
        return float(value)
    except (TypeError, ValueError):
        raise Fail(422, "V4-VALIDATION-42201", f"{field} 格式无效")


class Store:
    """Everything the server knows, guarded by LOCK."""

    def __init__(self):
        self.next_id = 1
        self.members = {}          # id -> member
        self.sessions = {}         # session id -> {member, revoked}
        self.access = {}           # token -> (session id, expires)
        self.refresh = {}          # token -> (session id, expires)
        self.rotated = {}          # old refresh token -> (pair it was rotated into, until, session id)
        self.sms = {}              # (mobile, purpose) -> (code, expires)
        self.email_codes = {}      # (email, purpose) -> (code, expires)
        self.children = {}         # child member id -> child record
        self.links = []            # {parent, child, role, order}
        self.wishes = {}           # id -> wish (owned by a parent)
        self.suggestions = {}
        self.push_messages = []
        self.push_devices = {}
        self.orders = {}
        self.media = {}            # name -> (content type, bytes): the ad's image, the release's APK
        self.startup_ad = None     # {title, media}
        self.release = None        # the Android release: version, notes, sha256, size, media
        self.idempotent = {}       # (member, key) -> response

    def new_id(self):
        self.next_id += 1
        return self.next_id


S = Store()

# ----------------------------------------------------------------------------------------------
# Members, tokens and the AI quota


def find_member(login):
    for member in S.members.values():
        if login and (member.get("login_name") == login or member.get("mobile") == login or
                      (member.get("email") and member.get("email") == login)):
            return member
    return None


def create_member(role, nickname, tz_name, password, login_name=None, mobile=None):
    if role not in ("parent", "child"):
        raise Fail(422, "V4-VALIDATION-42201", "角色无效")
    if len(password or "") < 6:
        raise Fail(422, "V4-VALIDATION-42201", "密码至少 6 位")
    if find_member(login_name or mobile):
        raise Fail(409, "V4-AUTH-40901", "账号已存在")
    member = {
        "id": S.new_id(), "role": role, "login_name": login_name, "mobile": mobile,
        "password": hash_password(password), "nickname": nickname or ("家长" if role == "parent" else "孩子"),
        "timezone": tz_name or "America/Chicago", "email": "", "email_verified": False,
        "vip_expires_at": None, "vip_source": "none", "ai_used": {}, "ai_last_call": None,
        "push_preferences": {}, "read_messages": set(),
    }
    S.members[member["id"]] = member
    if role == "child":
        S.children[member["id"]] = new_child_record(member)
    return member


def is_vip(member):
    expires = member.get("vip_expires_at")
    return bool(expires and expires > now_utc())


def member_json(member):
    vip = is_vip(member)
    return {
        "id": member["id"], "role": member["role"], "nickname": member["nickname"], "timezone": member["timezone"],
        "email": member["email"], "email_verified": member["email_verified"], "is_vip": vip,
        "vip_tier": "vip" if vip else "regular", "vip_source": member["vip_source"] if vip else "none",
        "vip_expires_at": iso(member["vip_expires_at"]) if member.get("vip_expires_at") else None,
    }


def ai_limit(member):
    return 100 if is_vip(owner_for_vip(member)) else 20


def owner_for_vip(member):
    """A child shares the VIP of a parent that manages it."""
    if member["role"] == "child":
        for link in S.links:
            if link["child"] == member["id"] and is_vip(S.members[link["parent"]]):
                return S.members[link["parent"]]
    return member


def ai_quota_json(member):
    tz_name = member["timezone"]
    today = local_now(tz_name).date().isoformat()
    used = member["ai_used"].get(today, 0)
    limit = ai_limit(member)
    vip_owner = owner_for_vip(member)
    return {
        "tier": "vip" if is_vip(vip_owner) else "regular", "is_vip": is_vip(vip_owner),
        "vip_expires_at": iso(vip_owner["vip_expires_at"]) if vip_owner.get("vip_expires_at") else None,
        "timezone": tz_name, "local_date": today, "daily_limit": limit, "used_today": used,
        "remaining_today": max(0, limit - used), "minimum_interval_seconds": 0,
        "last_call_at_utc": iso(member["ai_last_call"]) if member["ai_last_call"] else None,
        "next_allowed_at_utc": None, "retry_after_seconds": 0,
    }


def use_ai(member):
    """Each AI call (transcription, grading) spends one of the day's calls."""
    today = local_now(member["timezone"]).date().isoformat()
    if member["ai_used"].get(today, 0) >= ai_limit(member):
        raise Fail(429, "V4-AI-QUOTA-42901", "今日 AI 次数已用完")
    member["ai_used"][today] = member["ai_used"].get(today, 0) + 1
    member["ai_last_call"] = now_utc()


def issue_tokens(member, session_id=None):
    if session_id is None:
        session_id = secrets.token_hex(8)
        S.sessions[session_id] = {"member": member["id"], "revoked": False}
    access, refresh = secrets.token_urlsafe(24), secrets.token_urlsafe(24)
    S.access[access] = (session_id, time.time() + ACCESS_TTL)
    S.refresh[refresh] = (session_id, time.time() + REFRESH_TTL)
    return {"access_token": access, "refresh_token": refresh, "token_type": "Bearer", "expires_in": ACCESS_TTL}


def revoke_member_sessions(member_id, keep=None):
    for sid, session in S.sessions.items():
        if session["member"] == member_id and sid != keep:
            session["revoked"] = True


def authenticate(headers):
    header = headers.get("Authorization", "")
    if not header.startswith("Bearer "):
        raise Fail(401, "V4-AUTH-40102", "请先登录")
    entry = S.access.get(header[7:].strip())
    if entry is None or entry[1] < time.time():
        raise Fail(401, "V4-AUTH-40102", "登录已过期")
    session = S.sessions.get(entry[0])
    if session is None or session["revoked"] or session["member"] not in S.members:
        raise Fail(401, "V4-AUTH-40103", "登录状态已失效")
    return S.members[session["member"]], entry[0]


def auth_payload(member, with_tokens=True, session_id=None):
    data = {"member": member_json(member), "ai_quota": ai_quota_json(member)}
    if with_tokens:
        data["tokens"] = issue_tokens(member, session_id)
    if member["role"] == "child":
        data.update(child_envelope(S.children[member["id"]]))
    return data


def take_code(table, key, code):
    entry = table.get(key)
    if entry is None or entry[1] < time.time() or not hmac.compare_digest(entry[0], (code or "").strip()):
        raise Fail(422, "V4-AUTH-42202", "验证码错误或已过期")
    del table[key]


def send_code(table, kind, address, purpose):
    code = f"{secrets.randbelow(1000000):06d}"
    table[(address, purpose)] = (code, time.time() + 600)
    print(f"CODE {kind} {address} {code}", flush=True)

# ----------------------------------------------------------------------------------------------
# Children: profile, money, presence and sleep


def new_child_record(member):
    return {
        "id": member["id"], "setup": False, "status": "active", "grade": "", "binding_code": "",
        "sleep": None, "effective_start_date": None, "points": 0.0, "earned": 0.0, "savings": 0.0,
        "historical_positive": 0.0, "loans": [], "transfers": [], "point_changes": [],
        "finance": {"savings_daily_rate": 1.0, "credit_limit_ratio": 20.0, "loan_interest_multiplier": 120.0},
        "settled_on": None, "today_figures": {}, "presence": {"online": False, "page": "", "platform": "",
        "session_key": "", "last_seen": None, "visits": []}, "usage": {}, "usage_rule": None,
        "wish_ids": [], "redemptions": [], "plans": {}, "instances": {}, "items": {},
    }


def child_member(child):
    return S.members[child["id"]]


def child_tz(child):
    return child_member(child)["timezone"]


def child_today(child):
    return local_now(child_tz(child)).date()


def log_points(child, amount, reason, reference_type, reference_id=None, by=None):
    before = child["points"]
    child["points"] = round(before + amount, 2)
    if amount > 0 and reference_type not in ("savings_transfer", "loan"):
        child["earned"] = round(child["earned"] + amount, 2)
        child["historical_positive"] = round(child["historical_positive"] + amount, 2)
    child["point_changes"].append({
        "id": S.new_id(), "amount": round(amount, 2), "balance_before": before, "balance_after": child["points"],
        "reason": reason, "reference_type": reference_type, "reference_id": reference_id,
        "created_by_member_id": by, "created_at": iso(now_utc()),
    })


def loan_daily_rate(child):
    settings = child["finance"]
    return settings["savings_daily_rate"] * settings["loan_interest_multiplier"] / 100.0


def settle(child):
    """Daily settlement in the child's timezone: savings interest, then loan interest and one
    installment per active loan, paid from points. Runs once per local day that has passed."""
    today = child_today(child)
    last = child["settled_on"] or today
    day = last
    while day < today:
        day += timedelta(days=1)
        figures = {"date": day.isoformat(), "positive_points": 0.0, "savings_interest": 0.0, "loan_interest": 0.0,
                   "loan_principal": 0.0, "interest_settlement_date": day.isoformat()}
        interest = round(child["savings"] * child["finance"]["savings_daily_rate"] / 100.0, 2)
        if interest > 0:
            child["savings"] = round(child["savings"] + interest, 2)
            figures["savings_interest"] = interest
        for loan in child["loans"]:
            if loan["status"] != "active":
                continue
            loan_interest = round(loan["remaining_principal"] * loan["daily_interest_rate"] / 100.0, 2)
            installment = round(min(loan["remaining_principal"], loan["principal_amount"] / loan["installment_count"]), 2)
            log_points(child, -(loan_interest + installment), "loan_daily_repayment", "loan", loan["id"])
            loan["remaining_principal"] = round(loan["remaining_principal"] - installment, 2)
            loan["installments_paid"] += 1
            if loan["remaining_principal"] <= 0.004:
                loan["remaining_principal"] = 0.0
                loan["status"] = "paid"
            figures["loan_interest"] += loan_interest
            figures["loan_principal"] += installment
        child["today_figures"] = figures
    child["settled_on"] = today


def accounts_json(child):
    return {"points": {"balance": child["points"], "earned": child["earned"]}, "savings": {"balance": child["savings"]}}


def credit_json(child):
    ratio = child["finance"]["credit_limit_ratio"]
    limit = round(child["historical_positive"] * ratio / 100.0, 2)
    used = round(sum(l["remaining_principal"] for l in child["loans"] if l["status"] == "active"), 2)
    return {"limit": limit, "ratio": ratio, "historical_positive_points": child["historical_positive"], "used": used,
            "available": round(max(0.0, limit - used), 2)}


def finance_json(child):
    settle(child)
    active = [l for l in child["loans"] if l["status"] == "active"]
    today = dict(child["today_figures"] or {"date": child_today(child).isoformat()})
    settings = dict(child["finance"], loan_daily_rate=loan_daily_rate(child))
    return {
        "settings": settings, "accounts": accounts_json(child), "today": today, "credit": credit_json(child),
        "current_loan": round(sum(l["remaining_principal"] for l in active), 2),
        "cumulative_interest": round(sum(c["amount"] for c in child["point_changes"] if c["reason"] == "loan_daily_repayment"), 2),
        "active_loan_count": len(active), "loans": child["loans"],
    }


def sleep_json(child):
    sleep = child["sleep"]
    if not sleep:
        return {"enabled": False, "start_time": "", "end_time": "", "timezone": child_tz(child)}
    return {"enabled": True, "start_time": sleep["start"], "end_time": sleep["end"], "timezone": child_tz(child)}


def child_json(child, viewer=None):
    member = child_member(child)
    figures = today_summary(child)
    relation = "manager"
    if viewer is not None:
        relation = next((l["role"] for l in S.links if l["parent"] == viewer["id"] and l["child"] == child["id"]), "observer")
    presence = child["presence"]
    online = bool(presence["last_seen"] and time.time() - presence["last_seen"] < 180 and presence["online"])
    return {
        "id": child["id"], "nickname": member["nickname"], "status": child["status"], "grade": child["grade"],
        "timezone": member["timezone"], "relation_role": relation, "binding_code": child["binding_code"],
        "today": figures, "accounts": accounts_json(child), "sleep_period": sleep_json(child),
        "presence": {"online": online, "page": presence["page"], "device": {"platform": presence["platform"]}},
    }


def child_envelope(child, viewer=None):
    settle(child)
    if not child["setup"]:
        return {"child": {}, "setup_required": True, "accounts": accounts_json(child), "finance": finance_json(child)}
    return {"child": child_json(child, viewer), "setup_required": False, "accounts": accounts_json(child),
            "finance": finance_json(child)}


def today_summary(child, day=None):
    day = day or child_today(child)
    items = [i for i in child["instances"].values() if i["task_date"] == day.isoformat() and i["status"] != "cancelled"]
    completed = [i for i in items if i["status"] in ("completed", "passed")]
    return {"total": len(items), "completed": len(completed),
            "rate": round(100 * len(completed) / len(items)) if items else 0,
            "points": sum(i["points_awarded"] for i in items), "minutes": sum(i.get("duration_minutes", 0) for i in items)}


def linked_child(parent, child_id, manage=False):
    child_id = int(child_id)
    link = next((l for l in S.links if l["parent"] == parent["id"] and l["child"] == child_id), None)
    if link is None or child_id not in S.children:
        raise Fail(404, "V4-CHILD-40401", "孩子不存在或未绑定")
    if manage and link["role"] != "manager":
        raise Fail(403, "V4-CHILD-40301", "观察者不能修改孩子的设置")
    return S.children[child_id]


def binding_quota(parent):
    vip = is_vip(parent)
    limit = 5 if vip else 1
    bound = len([l for l in S.links if l["parent"] == parent["id"]])
    return {"tier": "vip" if vip else "regular", "is_vip": vip, "unlimited": False, "child_bind_limit": limit,
            "bound_child_count": bound, "remaining_child_slots": max(0, limit - bound),
            "label": f"已绑定 {bound}/{limit}"}


def transfer(child, direction, amount_text):
    if not re.fullmatch(r"[1-9]\d{0,8}", str(amount_text or "")):
        raise Fail(422, "V4-FINANCE-42201", "请输入整数积分")
    amount = float(amount_text)
    settle(child)
    if direction == "deposit" and amount > child["points"]:
        raise Fail(422, "V4-FINANCE-42202", "可用积分不足")
    if direction == "withdraw" and amount > child["savings"]:
        raise Fail(422, "V4-FINANCE-42203", "成长储蓄不足")
    previous_points, previous_savings = child["points"], child["savings"]
    record_id = S.new_id()
    log_points(child, -amount if direction == "deposit" else amount, f"savings_transfer_{direction}", "savings_transfer", record_id)
    child["savings"] = round(previous_savings + (amount if direction == "deposit" else -amount), 2)
    record = {"id": record_id, "direction": direction, "amount": amount, "previous_points": previous_points,
              "previous_savings": previous_savings, "current_points": child["points"],
              "current_savings": child["savings"], "changed_at": iso(now_utc())}
    child["transfers"].append(record)
    notify_parents(child, f"savings_{direction}", "成长储蓄变动", f"{child_member(child)['nickname']}{'存入' if direction == 'deposit' else '取出'} {int(amount)} 积分")
    return {"accounts": accounts_json(child), "finance": finance_json(child), "transfer": record}


def notify_parents(child, event_type, title, body):
    for link in S.links:
        if link["child"] != child["id"]:
            continue
        parent = S.members[link["parent"]]
        if parent["push_preferences"].get(event_type, True) is False:
            continue
        S.push_messages.append({
            "id": S.new_id(), "parent": parent["id"], "child_name": child_member(child)["nickname"],
            "event_type": event_type, "title": title, "body": body, "status": "sent",
            "created_at_utc": iso(now_utc()), "sent_at_utc": iso(now_utc()), "last_error": "",
        })


def financial_payload(child):
    return {"accounts": accounts_json(child), "finance": finance_json(child),
            "transfers": list(reversed(child["transfers"])), "point_changes": list(reversed(child["point_changes"]))}

# ----------------------------------------------------------------------------------------------
# Wishes


def wish_period_start(child, unit):
    today = child_today(child)
    if unit == "weekly":
        return today - timedelta(days=today.weekday())
    if unit == "monthly":
        return today.replace(day=1)
    return today


def wish_json(wish, child=None):
    data = {"id": wish["id"], "title": wish["title"], "description": wish["description"], "points": wish["points"],
            "target_points": wish["points"], "frequency_unit": wish["frequency_unit"],
            "frequency_count": wish["frequency_count"], "status": wish["status"]}
    if child is not None:
        start = wish_period_start(child, wish["frequency_unit"]).isoformat()
        used = len([r for r in child["redemptions"] if r["wish_id"] == wish["id"] and r["local_date"] >= start])
        remaining = max(0, wish["frequency_count"] - used)
        data.update({"selected": wish["id"] in child["wish_ids"], "period_redeemed_count": used,
                     "period_remaining_count": remaining,
                     "can_redeem": wish["status"] == "active" and remaining > 0 and child["points"] >= wish["points"]})
    return data


def wish_body(body):
    title = str(body.get("title", "")).strip()
    if not title or len(title) > 20:
        raise Fail(422, "V4-WISH-42201", "愿望名称需要 1 到 20 个字")
    points = number(body.get("target_points"), "target_points")
    if points <= 0:
        raise Fail(422, "V4-WISH-42202", "目标积分必须大于 0")
    unit = body.get("frequency_unit", "daily")
    if unit not in ("daily", "weekly", "monthly"):
        raise Fail(422, "V4-WISH-42203", "频率无效")
    count = int(body.get("frequency_count", 1))
    if count < 1:
        raise Fail(422, "V4-WISH-42204", "次数至少为 1")
    return {"title": title, "description": str(body.get("description", "")), "points": points,
            "frequency_unit": unit, "frequency_count": count}


def redemption_json(record):
    return dict(record)


def parents_of(child):
    return [S.members[l["parent"]] for l in S.links if l["child"] == child["id"]]


def child_wishes(child):
    owners = {p["id"] for p in parents_of(child)}
    return [w for w in S.wishes.values() if w["owner"] in owners and w["id"] in child["wish_ids"] and w["status"] == "active"]


# ----------------------------------------------------------------------------------------------
# Guidance (page-keyed tips; fixed content of this stand-in)

GUIDANCE = {
    "parent": [(1, "parent.vip", "会员说明", "VIP 提升 AI 次数并可绑定更多孩子。"),
               (2, "about.update", "更新", "保持最新版本可以获得更稳定的体验。"),
               (3, "parent.home", "陪伴", "每天看一眼孩子的完成情况，及时鼓励。")],
    "child": [(11, "child.task.piano", "练琴", "每天坚持练习，手指会越来越灵活。"),
              (12, "child.task.bilingual", "朗读", "大声朗读，注意每个单词的发音。"),
              (13, "about.update", "更新", "有新版本时请告诉爸爸妈妈。")],
}

# ----------------------------------------------------------------------------------------------
# Task templates, plans and each day's task instances

PHOTO_KINDS = {"builtin_room_tidy": "room", "builtin_toothbrushing": "toothbrushing", "builtin_jump_rope": "jump_rope",
               "builtin_arm_exerciser": "arm_exerciser", "builtin_handwriting_neatness": "handwriting_neatness"}
UPLOAD_PATHS = {"room-uploads": "builtin_room_tidy", "toothbrush-uploads": "builtin_toothbrushing",
                "jump-uploads": "builtin_jump_rope", "arm-uploads": "builtin_arm_exerciser",
                "handwriting-uploads": "builtin_handwriting_neatness"}
KIND_KEYS = dict(PHOTO_KINDS, builtin_smart_jump_rope="smart_jump_rope", builtin_piano_practice="piano",
                 builtin_new_element="new_element", builtin_math_word_problem="math_word_problem",
                 builtin_math_quiz="math_quiz", builtin_element_match="element_match",
                 builtin_poetry_study="poetry", builtin_bilingual_reading="bilingual_reading")
TEMPLATES = [
    (1, "房", "整理房间", "生活习惯", "builtin_room_tidy", {}),
    (2, "牙", "认真刷牙", "生活习惯", "builtin_toothbrushing", {}),
    (3, "跳", "跳绳打卡", "运动", "builtin_jump_rope", {}),
    (4, "臂", "臂力器训练", "运动", "builtin_arm_exerciser", {}),
    (5, "字", "书写工整", "学习", "builtin_handwriting_neatness", {}),
    (6, "算", "数学小测", "学习", "builtin_math_quiz",
     {"passing_score_min": 60, "passing_score_max": 100, "allowed_question_types": ["addition", "subtraction", "multiplication"]}),
    (7, "应", "数学应用题", "学习", "builtin_math_word_problem", {"passing_score_min": 60, "passing_score_max": 100}),
    (8, "元", "认识新元素", "学习", "builtin_new_element", {}),
    (9, "配", "元素配对", "学习", "builtin_element_match", {"passing_score_min": 70, "passing_score_max": 80}),
    (10, "诗", "古诗学习", "学习", "builtin_poetry_study", {}),
    (11, "读", "中英文阅读", "学习", "builtin_bilingual_reading", {}),
    (12, "琴", "电子钢琴练习", "艺术", "builtin_piano_practice", {}),
    (13, "绳", "智能跳绳", "运动", "builtin_smart_jump_rope", {}),
]


def template_json(entry):
    tid, icon, name, category, kind, config = entry
    return {"id": tid, "icon": icon, "name": name, "category": category, "description": f"{name}任务",
            "version": "1", "builtin_kind": kind, "default_start_time": "08:00", "timeout_time": "20:00",
            "on_time_points": 3, "late_points": 1, "missed_points": -2, "max_completions": 1, "config": config}


def template_by_id(template_id):
    for entry in TEMPLATES:
        if entry[0] == int(template_id):
            return template_json(entry)
    raise Fail(404, "V4-TASK-40402", "任务模板不存在")


HHMM = re.compile(r"^([01]\d|2[0-3]):[0-5]\d$")


def plan_fields(body, plan):
    if "start_date" in body:
        plan["start_date"] = date.fromisoformat(str(body["start_date"])).isoformat()
    for key in ("start_time", "timeout_time"):
        if key in body:
            if not HHMM.match(str(body[key])):
                raise Fail(422, "V4-TASK-42201", "时间格式应为 HH:MM")
            plan[key] = body[key]
    if "cycle" in body:
        if body["cycle"] not in ("daily", "weekly", "monthly"):
            raise Fail(422, "V4-TASK-42202", "周期无效")
        plan["cycle"] = body["cycle"]
    for key in ("on_time_points", "late_points", "missed_points", "max_completions"):
        if key in body:
            plan[key] = int(body[key])
    if plan["max_completions"] < 1:
        raise Fail(422, "V4-TASK-42203", "完成次数至少为 1")
    schedule = body.get("schedule") or {}
    if "schedule" in body:
        plan["weekdays"] = [int(d) for d in schedule.get("weekdays", [])]
        plan["month_days"] = [int(d) for d in schedule.get("month_days", [])]
    if "config" in body:
        plan["config"] = body["config"] or {}
    if body.get("piano_account"):
        plan["piano_account"] = {k: body["piano_account"].get(k, "") for k in ("username", "server_region")}
    if plan["cycle"] == "weekly" and not plan["weekdays"]:
        raise Fail(422, "V4-TASK-42204", "请选择每周的日期")
    if plan["cycle"] == "monthly" and not plan["month_days"]:
        raise Fail(422, "V4-TASK-42205", "请选择每月的日期")


def plan_json(plan):
    return {k: plan[k] for k in ("id", "name", "builtin_kind", "icon", "category", "cycle", "start_date", "start_time",
                                 "timeout_time", "on_time_points", "late_points", "missed_points", "max_completions",
                                 "config", "piano_account")} | {"schedule": {"weekdays": plan["weekdays"], "month_days": plan["month_days"]}}


def plan_runs_on(plan, child, day):
    if plan.get("deleted_on") and day >= plan["deleted_on"]:
        return False
    first = date.fromisoformat(plan["start_date"])
    if child["effective_start_date"]:
        first = max(first, date.fromisoformat(child["effective_start_date"]))
    if day < first:
        return False
    if plan["cycle"] == "weekly":
        return day.isoweekday() in plan["weekdays"]
    if plan["cycle"] == "monthly":
        return day.day in plan["month_days"]
    return True


def ensure_day(child, day):
    """Creates the day's instances of every plan that runs on it; past days settle as missed."""
    for plan in child["plans"].values():
        if not plan_runs_on(plan, child, day):
            continue
        if not any(i["plan_id"] == plan["id"] and i["task_date"] == day.isoformat() for i in child["instances"].values()):
            new_instance(child, plan, day)
    if day < child_today(child):
        for instance in child["instances"].values():
            if instance["task_date"] == day.isoformat() and instance["status"] in ("not_started", "in_progress") \
                    and instance["round"] == 1 and not instance.get("missed_applied"):
                instance["status"] = "missed"
                instance["missed_applied"] = True
                instance["points_awarded"] = instance["snapshot"]["missed_points"]
                log_points(child, instance["snapshot"]["missed_points"], "task_missed_penalty", "task", instance["id"])


def new_instance(child, plan, day, round_no=1):
    snapshot = {k: plan[k] for k in ("name", "icon", "builtin_kind", "category", "timeout_time", "start_time",
                                     "on_time_points", "late_points", "missed_points", "max_completions", "config",
                                     "piano_account")}
    instance = {"id": S.new_id(), "plan_id": plan["id"], "child": child["id"], "task_date": day.isoformat(),
                "status": "not_started", "points_awarded": 0, "snapshot": snapshot, "round": round_no,
                "completed_at": None, "started_at": None, "session": None, "state": {}, "uploads": [],
                "next_instance_id": 0, "duration_minutes": 0}
    snapshot["conditions"] = task_conditions(instance)
    child["instances"][instance["id"]] = instance
    return instance


def task_list_json(instance):
    snap = instance["snapshot"]
    data = {"id": instance["id"], "task_date": instance["task_date"], "status": instance["status"],
            "points_awarded": instance["points_awarded"], "on_time_points": snap["on_time_points"],
            "late_points": snap["late_points"], "missed_points": snap["missed_points"], "snapshot": snap}
    if instance["completed_at"]:
        data["completed_at"] = iso(instance["completed_at"])
    return data


def finish_instance(child, instance, passed=True):
    """Completion: on-time points before the timeout on the task's date (child's timezone), late after."""
    if instance["status"] in ("completed", "passed"):
        return
    moment = now_utc()
    snap = instance["snapshot"]
    if not passed:
        instance["status"] = "failed"
        return
    tz_name = child_tz(child)
    deadline = datetime.fromisoformat(f"{instance['task_date']}T{snap['timeout_time']}:00").replace(tzinfo=zone(tz_name))
    points = snap["on_time_points"] if moment <= deadline else snap["late_points"]
    instance["status"] = "completed"
    instance["completed_at"] = moment
    # Time on the task: from its start to now, each begun minute counted.
    if instance["started_at"]:
        instance["duration_minutes"] = math.ceil((moment - instance["started_at"]).total_seconds() / 60)
    instance["points_awarded"] = points
    if instance["session"]:
        instance["session"]["status"] = "completed"
        instance["session"]["completed_at"] = iso(moment)
    log_points(child, points, "task_completion", "task", instance["id"])
    notify_parents(child, "task_completed", "任务完成", f"{child_member(child)['nickname']}完成了{snap['name']}，获得 {points} 积分")
    rounds = [i for i in child["instances"].values() if i["plan_id"] == instance["plan_id"] and i["task_date"] == instance["task_date"]]
    if len(rounds) < snap["max_completions"]:
        plan = child["plans"].get(instance["plan_id"])
        if plan:
            instance["next_instance_id"] = new_instance(child, plan, date.fromisoformat(instance["task_date"]), len(rounds) + 1)["id"]

# ----------------------------------------------------------------------------------------------
# Each task kind. Where the real service asks an AI or a vendor, this stand-in decides by a plain
# deterministic rule (said at each kind) and spends one AI call from the child's quota.


def start_session(instance):
    if instance["session"] is None or instance["session"]["status"] in ("failed", "aborted", "invalidated"):
        instance["session"] = {"id": S.new_id(), "status": "active", "started_at": iso(now_utc())}
        instance["state"] = initial_state(instance)
    if instance["status"] == "not_started":
        instance["status"] = "in_progress"
        instance["started_at"] = now_utc()


def arithmetic_questions(seed, count, kinds=("addition",)):
    """Questions of the given kinds in turn (addition, subtraction, multiplication), answers computed."""
    out = []
    for n in range(count):
        a, b = 3 + (seed * 7 + n * 5) % 17, 2 + (seed * 3 + n * 11) % 13
        kind = kinds[(seed + n) % len(kinds)]
        if kind == "subtraction":
            a, b = max(a, b), min(a, b)
            sign, answer = "-", a - b
        elif kind == "multiplication":
            a, b = 2 + a % 8, 2 + b % 8
            sign, answer = "×", a * b
        else:
            sign, answer = "+", a + b
        options = [answer, answer + 1, answer - 1, answer + 2]
        shift = (seed + n) % 4
        options = options[shift:] + options[:shift]
        out.append({"id": seed * 10 + n + 1, "prompt": f"{a} {sign} {b} = ?", "options": [str(o) for o in options],
                    "answer_index": options.index(answer), "answer": answer, "a": a, "b": b})
    return out


# New element: the elements offered and the compounds to build from them.
NEW_ELEMENT_QUESTIONS = [(["H", "O", "C", "N"], ["H2O", "CO2"]), (["Na", "Cl", "H", "O"], ["NaCl", "H2O2"]),
                         (["N", "H", "C", "O"], ["NH3", "CH4"]), (["Fe", "O", "C", "S"], ["Fe2O3", "CO"])]


def formula_elements(formula):
    """"Fe2O3" -> ["Fe", "Fe", "O", "O", "O"]"""
    return [symbol for symbol, count in re.findall(r"([A-Z][a-z]?)(\d*)", formula) for _ in range(int(count or 1))]


def initial_state(instance):
    kind = instance["snapshot"]["builtin_kind"]
    seed = instance["id"]
    config = instance["snapshot"].get("config") or {}
    if kind == "builtin_math_quiz":
        template = next(t[5] for t in TEMPLATES if t[4] == kind)
        kinds = config.get("allowed_question_types") or template["allowed_question_types"]
        return {"phase": "answering", "questions": arithmetic_questions(seed, int(config.get("question_count", 3)), kinds),
                "answers": {}, "score": 0}
    if kind == "builtin_math_word_problem":
        questions = arithmetic_questions(seed, 3)
        for q in questions:
            q["prompt_text"] = f"小明有 {q['a']} 个苹果，又买了 {q['b']} 个，现在一共有几个？"
        return {"phase": "answering", "questions": questions, "history": [], "result": None}
    if kind == "builtin_new_element":
        elements, compounds = NEW_ELEMENT_QUESTIONS[seed % len(NEW_ELEMENT_QUESTIONS)]
        return {"phase": "answering", "question": {"id": seed, "elements": elements, "compounds": compounds}, "score": 0}
    if kind == "builtin_element_match":
        # Each column lists the elements in its own order, drawn from the round's seed.
        orders = {}
        for column in ("english", "chinese", "symbol"):
            orders[column] = random.Random(f"{seed}-{column}").sample(range(len(ELEMENTS)), len(ELEMENTS))
        return {"phase": "answering", "score": 0, "orders": orders}
    if kind == "builtin_poetry_study":
        return {"phase": "study", "question": {"id": seed, "title": "静夜思", "text": "床前明月光，疑是地上霜。"}}
    if kind == "builtin_bilingual_reading":
        return {"phase": "ready", "segments": [], "questions": [], "answers": {}}
    if kind == "builtin_piano_practice":
        return {"records": []}
    if kind == "builtin_smart_jump_rope":
        return {"records": {}, "readings": set(), "keys": set(), "daily_total": 0, "daily_duration": 0}
    return {}


READING_TARGET_MS = 60000
READING_PASSING_SCORE = 80

ELEMENTS = [("Hydrogen", "氢", "H"), ("Helium", "氦", "He"), ("Lithium", "锂", "Li"), ("Carbon", "碳", "C"),
            ("Nitrogen", "氮", "N"), ("Oxygen", "氧", "O"), ("Sodium", "钠", "Na"), ("Magnesium", "镁", "Mg"),
            ("Iron", "铁", "Fe"), ("Copper", "铜", "Cu")]


def passing_score(instance, fallback=80):
    config = instance["snapshot"].get("config") or {}
    return int(config.get("passing_score", fallback))


def kind_payload(child, instance):
    kind = instance["snapshot"]["builtin_kind"]
    state = instance["state"]
    session = instance["session"] or {}
    done = instance["status"] in ("completed", "passed")
    base = {"session": session}
    if kind in PHOTO_KINDS:
        return base | {"image_config": {"max_bytes": 512000, "max_edge": 1280, "jpeg_quality": 80},
                       "uploads": [{k: v for k, v in u.items() if k != "bytes"} for u in instance["uploads"]],
                       "progress": {"completed": done}}
    if kind == "builtin_math_quiz":
        questions = [{"id": q["id"], "prompt": q["prompt"], "options": q["options"]} for q in state.get("questions", [])]
        return base | {"questions": questions, "state": {"phase": state.get("phase"), "answered_count": len(state.get("answers", {})),
                                                          "total_count": len(questions), "score": state.get("score", 0),
                                                          "passing_score": passing_score(instance), "complete": done}}
    if kind == "builtin_math_word_problem":
        questions = [{"id": q["id"], "prompt_text": q["prompt_text"], "instruction_text": "写出算式和答案",
                      "difficulty": "easy", "level_code": "L1"} for q in state.get("questions", [])]
        result = state.get("result") or {}
        return base | {"questions": questions, "result": result, "submission_history": state.get("history", []),
                       "state": {"phase": state.get("phase"), "complete": done or state.get("phase") == "failed",
                                 "passed": done, "total_count": len(questions), "answered_count": 0, "current_index": 0,
                                 "average_score": result.get("average_score", 0), "passing_score": passing_score(instance),
                                 "question_results": result.get("question_results", [])}}
    if kind == "builtin_new_element":
        question = state.get("question", {})
        return base | {"question": {"id": question.get("id"), "elements": question.get("elements"),
                                    "compounds": question.get("compounds")},
                       "state": {"phase": state.get("phase"), "complete": done, "passed": done, "score": state.get("score", 0)}}
    if kind == "builtin_element_match":
        orders = state.get("orders", {})
        columns = {column: [ELEMENTS[e][n] for e in orders.get(column, [])] for n, column in enumerate(("english", "chinese", "symbol"))}
        return base | {"columns": columns,
                       "state": {"phase": state.get("phase"), "score": state.get("score", 0),
                                 "passing_score": passing_score(instance), "complete": done, "passed": done}}
    if kind == "builtin_poetry_study":
        return base | {"question": state.get("question"), "state": {"phase": state.get("phase"), "complete": done or state.get("phase") == "failed",
                                                                   "passed": done, "last_result": state.get("last_result", {})}}
    if kind == "builtin_bilingual_reading":
        recorded = sum(s["duration_ms"] for s in state.get("segments", []) if s["status"] == "succeeded")
        return base | {"state": {"phase": state.get("phase"), "target_duration_ms": READING_TARGET_MS, "recorded_duration_ms": recorded,
                                 "chunk_seconds": 30, "current_question_index": len(state.get("answers", {})),
                                 "passed": done, "complete": done or state.get("phase") == "failed"},
                       "segments": state.get("segments", []),
                       "questions": [{k: v for k, v in q.items() if k != "answer_index"} for q in state.get("questions", [])],
                       "available_question_count": len(state.get("questions", [])), "question_count": 2,
                       "passing_score": READING_PASSING_SCORE}
    if kind == "builtin_piano_practice":
        records = state.get("records", [])
        targets, metrics = piano_targets(instance)
        total_minutes = sum(r["duration_minutes"] for r in records)
        keys = sum(r["key_count"] for r in records)
        stability = round(sum(r["stability"] for r in records) / len(records), 1) if records else None
        checks = {"duration": total_minutes >= targets["duration"], "key_count": keys >= targets["key_count"],
                  "stability": stability is not None and stability >= targets["stability"]}
        return base | {"state": {"completed": done, "record_count": len(records), "total_duration_minutes": total_minutes,
                                 "total_key_count": keys, "average_stability": stability, "checks": checks,
                                 "selected_metrics": metrics},
                       "runtime": {"executor_config": {"target_duration_minutes": targets["duration"],
                                                       "target_key_count": targets["key_count"],
                                                       "target_stability": targets["stability"],
                                                       "selected_metrics": metrics,
                                                       "max_completions": instance["snapshot"]["max_completions"]}},
                       "piano_account": instance["snapshot"].get("piano_account") or {}, "piano_records": records}
    if kind == "builtin_smart_jump_rope":
        return base | {"progress": rope_progress(instance), "runtime": {"executor_config": {"max_completions": instance["snapshot"]["max_completions"]}}}
    return base


def piano_targets(instance):
    """The plan's piano targets and the metrics among them that decide completion."""
    config = instance["snapshot"].get("config") or {}
    targets = {"duration": float(config.get("target_duration_minutes", 10)), "key_count": int(config.get("target_key_count", 1000)),
               "stability": float(config.get("target_stability", 70))}
    return targets, config.get("selected_metrics") or ["duration", "key_count", "stability"]


def rope_targets(instance):
    """The plan's rope condition: its mode, target count and target duration in seconds."""
    config = instance["snapshot"].get("config") or {}
    return config.get("condition_mode", "count_only"), int(config.get("target_count", 1000)), int(config.get("target_duration_seconds", 600))


def task_conditions(instance):
    """One condition per figure that decides completion for the task's kind; 完成 >= 1 where the kind has none."""
    kind = instance["snapshot"]["builtin_kind"]
    conditions = []
    if kind in ("builtin_math_quiz", "builtin_math_word_problem", "builtin_element_match"):
        conditions.append(("得分", ">=", passing_score(instance)))
    elif kind == "builtin_bilingual_reading":
        conditions += [("分钟", ">=", READING_TARGET_MS / 60000), ("得分", ">=", READING_PASSING_SCORE)]
    elif kind == "builtin_piano_practice":
        targets, metrics = piano_targets(instance)
        names = {"duration": "分钟", "key_count": "次数", "stability": "稳定性"}
        conditions += [(names[m], ">=", targets[m]) for m in metrics if m in targets]
    elif kind == "builtin_smart_jump_rope":
        mode, target_count, target_duration = rope_targets(instance)
        conditions.append(("次数", ">=", target_count))
        if mode in ("count_min_duration", "count_max_duration"):
            conditions.append(("分钟", ">=" if mode == "count_min_duration" else "<=", target_duration / 60))
    return [{"metric": metric, "operator": operator, "value": f"{value:g}"} for metric, operator, value in conditions] \
        or [{"metric": "完成", "operator": ">=", "value": "1"}]


def rope_progress(instance):
    state = instance["state"]
    mode, target_count, target_duration = rope_targets(instance)
    total = max(state.get("daily_total", 0), sum(r["count"] for r in state.get("records", {}).values()))
    duration = max(state.get("daily_duration", 0), sum(r["duration_seconds"] for r in state.get("records", {}).values()))
    count_met = total >= target_count
    min_met = duration >= target_duration
    max_met = duration <= target_duration
    met = count_met and (mode == "count_only" or (mode == "count_min_duration" and min_met) or (mode == "count_max_duration" and max_met))
    completions = min(total // target_count if target_count else 0, instance["snapshot"]["max_completions"]) if met else 0
    return {"condition_mode": mode, "total_count": total, "total_duration_seconds": duration, "target_count": target_count,
            "target_duration_seconds": target_duration, "count_met": count_met, "minimum_duration_met": min_met,
            "maximum_duration_met": max_met, "completed": met, "failed": mode == "count_max_duration" and not max_met,
            "record_count": len(state.get("records", {})), "reading_count": len(state.get("readings", set())),
            "completion_count": completions, "max_completions": instance["snapshot"]["max_completions"],
            "remainder_count": total - completions * target_count if completions else total,
            "last_synced_at": iso(now_utc())}


def detail_json(child, instance):
    key = KIND_KEYS.get(instance["snapshot"]["builtin_kind"], "task")
    data = {"instance": task_list_json(instance) | {"max_completions": instance["snapshot"]["max_completions"],
                                                    "next_instance_id": instance["next_instance_id"]},
            key: kind_payload(child, instance)}
    return data

# ----------------------------------------------------------------------------------------------
# Routes

ROUTES = []


def route(method, pattern, role=None):
    """role None: no sign-in needed; "any", "parent" or "child": a signed-in member of that role."""
    def wrap(handler):
        ROUTES.append((method, re.compile("^" + pattern + "$"), role, handler))
        return handler
    return wrap


class Request:
    def __init__(self, method, path, query, body, headers):
        self.method, self.path, self.query, self.body, self.headers = method, path, query, body, headers
        self.member = None
        self.session_id = None

    def arg(self, key, default=None):
        return self.query.get(key, [default])[0]

    def child(self):
        child = S.children.get(self.member["id"])
        if child is None or not child["setup"]:
            raise Fail(409, "V4-CHILD-40901", "请先完成孩子资料")
        return child


def idempotent(req, key, compute):
    if not key:
        return compute()
    slot = (req.member["id"], req.path, key)
    if slot not in S.idempotent:
        S.idempotent[slot] = compute()
    return S.idempotent[slot]


@route("GET", "/health")
def health(req):
    return {"status": "ok", "time": iso(now_utc())}


@route("GET", "/server-info")
def server_info(req):
    return {"server_id": "local-stand-in", "name": "本机 V4", "region": "local", "status": "available", "independent_data": True}


@route("GET", "/about")
def about(req):
    return {"title": "关于我们", "content": "叶小圈成长计划（本机服务）", "ios_latest_version": "", "ios_update_url": ""}


def media_url(req, name, secure=False):
    """Where a stored file is served: the HTTPS listener for what the app takes only over https."""
    base = f"https://localhost:{TLS_PORT}{PREFIX}" if secure and TLS_PORT else req.headers["X-Base"]
    return f"{base}/_media/{name}"


@route("GET", "/startup-ad")
def startup_ad(req):
    ad = S.startup_ad
    if ad is None:
        return {"enabled": False, "title": "", "image_url": "", "revision": "0"}
    # A first ad is downloaded by the app only from an https address.
    return {"enabled": True, "title": ad["title"], "image_url": media_url(req, ad["media"], secure=True), "revision": ad["media"]}


@route("GET", "/app-update/android")
def app_update(req):
    release = S.release
    if release is None:
        return {"version_name": "", "version_code": 0, "apk_url": "", "sha256": "", "release_notes": ""}
    return {k: v for k, v in release.items() if k != "media"} | {"apk_url": media_url(req, release["media"])}


@route("GET", r"/_media/([\w.-]+)")
def media(req, name):
    if name not in S.media:
        raise Fail(404, "V4-HTTP-40400", "文件不存在")
    return S.media[name]


@route("GET", "/guidance", "any")
def guidance(req):
    audience = req.arg("audience", "parent")
    if audience not in GUIDANCE:
        raise Fail(422, "V4-VALIDATION-42201", "audience 无效")
    return {"items": [{"id": i, "page": p, "title": t, "content": c} for i, p, t, c in GUIDANCE[audience]]}


@route("POST", "/auth/account/login")
def account_login(req):
    member = find_member(str(req.body.get("login_name", "")).strip())
    if member is None:
        raise Fail(404, "V4-AUTH-40401", "账号不存在，请先注册")
    if not check_password(str(req.body.get("password", "")), member["password"]):
        raise Fail(401, "V4-AUTH-40101", "密码错误")
    return auth_payload(member)


@route("POST", "/auth/account/register")
def account_register(req):
    login = str(req.body.get("login_name", "")).strip()
    if len(login) < 3:
        raise Fail(422, "V4-VALIDATION-42201", "账号至少 3 位")
    member = create_member(req.body.get("role"), req.body.get("nickname"), req.body.get("timezone"),
                           str(req.body.get("password", "")), login_name=login)
    return auth_payload(member)


MOBILE = re.compile(r"^1[3-9]\d{9}$")


@route("POST", "/auth/sms/send")
def sms_send(req):
    mobile = str(req.body.get("mobile", "")).strip()
    if not MOBILE.match(mobile):
        raise Fail(422, "V4-AUTH-42201", "手机号格式无效")
    send_code(S.sms, "sms", mobile, str(req.body.get("purpose", "")))
    return {"resend_after_seconds": 60}


def take_sms(mobile, code):
    for (m, purpose) in list(S.sms):
        if m == mobile and S.sms[(m, purpose)][0] == (code or "").strip():
            return take_code(S.sms, (m, purpose), code)
    raise Fail(422, "V4-AUTH-42202", "验证码错误或已过期")


@route("POST", "/auth/sms/login")
def sms_login(req):
    mobile = str(req.body.get("mobile", "")).strip()
    member = find_member(mobile)
    if member is None:
        raise Fail(404, "V4-AUTH-40401", "手机号未注册，请先注册")
    take_sms(mobile, req.body.get("sms_code"))
    return auth_payload(member)


@route("POST", "/auth/sms/register")
def sms_register(req):
    mobile = str(req.body.get("mobile", "")).strip()
    if not MOBILE.match(mobile):
        raise Fail(422, "V4-AUTH-42201", "手机号格式无效")
    if find_member(mobile):
        raise Fail(409, "V4-AUTH-40901", "手机号已注册")
    take_sms(mobile, req.body.get("sms_code"))
    member = create_member(req.body.get("role"), req.body.get("nickname"), req.body.get("timezone"),
                           str(req.body.get("password", "")), mobile=mobile)
    return auth_payload(member)


@route("POST", "/auth/refresh")
def refresh(req):
    token = str(req.body.get("refresh_token", ""))
    # Requests that raced on one expired access token each refresh with the same token: for a
    # short while a just-rotated token answers with the pair it was rotated into.
    rotated = S.rotated.get(token)
    if rotated and rotated[1] > time.time() and not S.sessions[rotated[2]]["revoked"]:
        return {"tokens": rotated[0]}
    entry = S.refresh.pop(token, None)
    if entry is None or entry[1] < time.time():
        raise Fail(401, "V4-AUTH-40104", "登录已过期，请重新登录")
    session = S.sessions.get(entry[0])
    if session is None or session["revoked"]:
        raise Fail(401, "V4-AUTH-40103", "登录状态已失效")
    tokens = issue_tokens(S.members[session["member"]], entry[0])
    S.rotated[token] = (tokens, time.time() + 30, entry[0])
    return {"tokens": tokens}


@route("POST", "/auth/logout", "any")
def logout(req):
    S.sessions[req.session_id]["revoked"] = True
    return {}


@route("GET", "/auth/session", "any")
def auth_session(req):
    return auth_payload(req.member, with_tokens=False)


@route("POST", "/auth/password/forgot")
def password_forgot(req):
    email = str(req.body.get("email", "")).strip().lower()
    if any(m["email"] == email and m["email_verified"] for m in S.members.values()):
        send_code(S.email_codes, "email", email, "reset")
    return {}


@route("POST", "/auth/password/reset")
def password_reset(req):
    email = str(req.body.get("email", "")).strip().lower()
    take_code(S.email_codes, (email, "reset"), req.body.get("code"))
    password = str(req.body.get("new_password", ""))
    if len(password) < 6:
        raise Fail(422, "V4-VALIDATION-42201", "新密码至少 6 位")
    member = next(m for m in S.members.values() if m["email"] == email)
    member["password"] = hash_password(password)
    revoke_member_sessions(member["id"])
    return {}


@route("POST", "/account/email/send-verification", "any")
def email_send(req):
    email = str(req.body.get("email", "")).strip().lower()
    if not re.match(r"^[^@\s]+@[^@\s]+\.[^@\s]+$", email):
        raise Fail(422, "V4-VALIDATION-42201", "邮箱格式无效")
    if req.member["email"] == email and req.member["email_verified"]:
        return {"email": email, "already_verified": True}
    send_code(S.email_codes, "email", email, f"verify-{req.member['id']}")
    return {"email": email, "already_verified": False}


@route("POST", "/account/email/verify", "any")
def email_verify(req):
    email = str(req.body.get("email", "")).strip().lower()
    take_code(S.email_codes, (email, f"verify-{req.member['id']}"), req.body.get("code"))
    req.member["email"], req.member["email_verified"] = email, True
    return {"member": member_json(req.member)}


@route("POST", "/account/password/change", "any")
def password_change(req):
    if not check_password(str(req.body.get("current_password", "")), req.member["password"]):
        raise Fail(422, "V4-AUTH-42203", "当前密码错误")
    password = str(req.body.get("new_password", ""))
    if len(password) < 6:
        raise Fail(422, "V4-VALIDATION-42201", "新密码至少 6 位")
    req.member["password"] = hash_password(password)
    revoke_member_sessions(req.member["id"])
    return {}


@route("POST", "/account/delete", "any")
def account_delete(req):
    if not check_password(str(req.body.get("password", "")), req.member["password"]):
        raise Fail(422, "V4-AUTH-42203", "密码错误")
    member_id = req.member["id"]
    revoke_member_sessions(member_id)
    S.links[:] = [l for l in S.links if member_id not in (l["parent"], l["child"])]
    S.children.pop(member_id, None)
    del S.members[member_id]
    return {}


@route("GET", "/me/ai-quota", "any")
def me_ai_quota(req):
    return ai_quota_json(req.member)


# --- Parent home and children


@route("GET", "/parent/home", "parent")
def parent_home(req):
    links = sorted([l for l in S.links if l["parent"] == req.member["id"]], key=lambda l: l["order"])
    children = []
    for link in links:
        child = S.children[link["child"]]
        settle(child)
        ensure_day(child, child_today(child))
        children.append(child_json(child, req.member))
    return {"member": member_json(req.member), "ai_quota": ai_quota_json(req.member), "children": children,
            "child_binding_quota": binding_quota(req.member)}


@route("POST", "/parent/children/bind", "parent")
def bind_child(req):
    code = str(req.body.get("binding_code", "")).strip().upper()
    child = next((c for c in S.children.values() if c["setup"] and c["binding_code"] == code), None)
    if child is None:
        raise Fail(404, "V4-CHILD-40402", "绑定码无效")
    if any(l["parent"] == req.member["id"] and l["child"] == child["id"] for l in S.links):
        raise Fail(409, "V4-CHILD-40902", "这个孩子已经绑定")
    if binding_quota(req.member)["remaining_child_slots"] <= 0:
        raise Fail(403, "V4-CHILD-40302", "绑定名额已用完，升级 VIP 可绑定更多孩子")
    first = not any(l["child"] == child["id"] for l in S.links)
    order = len([l for l in S.links if l["parent"] == req.member["id"]])
    S.links.append({"parent": req.member["id"], "child": child["id"], "role": "manager" if first else "observer", "order": order})
    nickname = str(req.body.get("nickname", "")).strip()
    if nickname and first:
        child_member(child)["nickname"] = nickname
    return {"child": child_json(child, req.member)}


@route("PUT", "/parent/children/reorder", "parent")
def reorder_children(req):
    ids = [int(i) for i in req.body.get("child_ids", [])]
    mine = [l for l in S.links if l["parent"] == req.member["id"]]
    if sorted(ids) != sorted(l["child"] for l in mine):
        raise Fail(422, "V4-CHILD-42201", "孩子列表不完整")
    for link in mine:
        link["order"] = ids.index(link["child"])
    return {}


@route("DELETE", r"/parent/children/(\d+)/binding", "parent")
def unbind_child(req, child_id):
    linked_child(req.member, child_id)
    S.links[:] = [l for l in S.links if not (l["parent"] == req.member["id"] and l["child"] == int(child_id))]
    return {}


@route("PUT", "/parent/profile", "parent")
def parent_profile(req):
    if req.body.get("nickname") is not None:
        nickname = str(req.body["nickname"]).strip()
        if not nickname:
            raise Fail(422, "V4-VALIDATION-42201", "姓名不能为空")
        req.member["nickname"] = nickname
    if req.body.get("timezone"):
        req.member["timezone"] = str(req.body["timezone"])
    return {"member": member_json(req.member)}


@route("PUT", r"/parent/children/(\d+)/settings", "parent")
def child_settings_parent(req, child_id):
    child = linked_child(req.member, child_id, manage=True)
    value = str(req.body.get("effective_start_date", ""))
    try:
        date.fromisoformat(value)
    except ValueError:
        raise Fail(422, "V4-VALIDATION-42201", "日期格式应为 YYYY-MM-DD")
    child["effective_start_date"] = value
    return {}


@route("GET", r"/parent/children/(\d+)/sleep-period", "parent")
def sleep_get(req, child_id):
    return {"sleep_period": sleep_json(linked_child(req.member, child_id))}


@route("PUT", r"/parent/children/(\d+)/sleep-period", "parent")
def sleep_put(req, child_id):
    child = linked_child(req.member, child_id, manage=True)
    start, end = str(req.body.get("start_time", "")), str(req.body.get("end_time", ""))
    if not HHMM.match(start) or not HHMM.match(end) or start == end:
        raise Fail(422, "V4-CHILD-42202", "作息时间无效")
    child["sleep"] = {"start": start, "end": end}
    return {"sleep_period": sleep_json(child)}


def usage_rule_json(child):
    rule = child["usage_rule"] or {"id": 0, "enabled": False, "daily_limit_minutes": 0, "deduction_points": 0,
                                   "version": 0, "effective_at": None, "updated_at": None, "excluded_apps": [],
                                   "last_deduction": None}
    apps = {}
    for reports in child["usage"].values():
        for app in reports:
            apps[app["identifier"]] = {"identifier": app["identifier"], "display_name": app["display_name"],
                                       "activity_seconds": app["activity_seconds"]}
    data = dict(rule, child_id=child["id"], daily_limit_seconds=rule["daily_limit_minutes"] * 60,
                app_selection_mode="exclude", apps=list(apps.values()), available_apps=list(apps.values()))
    if not data.get("last_deduction"):
        data.pop("last_deduction", None)
    return data


@route("GET", r"/parent/children/(\d+)/device-usage-rule", "parent")
def usage_rule_get(req, child_id):
    return usage_rule_json(linked_child(req.member, child_id))


@route("PUT", r"/parent/children/(\d+)/device-usage-rule", "parent")
def usage_rule_put(req, child_id):
    child = linked_child(req.member, child_id, manage=True)
    minutes, points = int(req.body.get("daily_limit_minutes", 0)), int(req.body.get("deduction_points", 0))
    enabled = bool(req.body.get("enabled"))
    if enabled and (minutes <= 0 or points < 0):
        raise Fail(422, "V4-USAGE-42201", "每日上限必须大于 0")
    excluded = [a if isinstance(a, dict) else {"identifier": str(a), "display_name": str(a)} for a in req.body.get("excluded_apps", [])]
    previous = child["usage_rule"] or {}
    child["usage_rule"] = {"id": previous.get("id") or S.new_id(), "enabled": enabled, "daily_limit_minutes": minutes,
                           "deduction_points": points, "version": previous.get("version", 0) + 1,
                           "effective_at": iso(now_utc()), "updated_at": iso(now_utc()), "excluded_apps": excluded,
                           "last_deduction": previous.get("last_deduction")}
    return usage_rule_json(child)


@route("GET", r"/parent/children/(\d+)/financial", "parent")
def parent_financial(req, child_id):
    return financial_payload(linked_child(req.member, child_id))


@route("GET", r"/parent/children/(\d+)/financial-settings", "parent")
def finance_settings_get(req, child_id):
    child = linked_child(req.member, child_id)
    return dict(child["finance"], loan_daily_rate=loan_daily_rate(child))


@route("PUT", r"/parent/children/(\d+)/financial-settings", "parent")
def finance_settings_put(req, child_id):
    child = linked_child(req.member, child_id, manage=True)
    values = {k: number(req.body.get(k), k) for k in ("savings_daily_rate", "credit_limit_ratio", "loan_interest_multiplier")}
    if any(v < 0 for v in values.values()) or values["savings_daily_rate"] > 10 or values["credit_limit_ratio"] > 100:
        raise Fail(422, "V4-FINANCE-42204", "金融设置超出范围")
    settle(child)
    child["finance"].update(values)
    return dict(child["finance"], loan_daily_rate=loan_daily_rate(child))


@route("POST", r"/parent/children/(\d+)/savings/(deposit|withdraw)", "parent")
def parent_savings(req, child_id, direction):
    child = linked_child(req.member, child_id, manage=True)
    return idempotent(req, req.body.get("idempotency_key"), lambda: transfer(child, direction, req.body.get("amount")))


@route("POST", r"/parent/children/(\d+)/points-adjustments", "parent")
def points_adjust(req, child_id):
    child = linked_child(req.member, child_id, manage=True)
    delta = int(req.body.get("delta", 0))
    if delta == 0:
        raise Fail(422, "V4-FINANCE-42205", "调整积分不能为 0")
    if child["points"] + delta < 0:
        raise Fail(422, "V4-FINANCE-42202", "可用积分不足")
    log_points(child, delta, "parent_points_adjustment", "manual", None, req.member["id"])
    return {"accounts": accounts_json(child)}


def workspace_footprint(child):
    presence = child["presence"]
    visits = presence["visits"]
    days = {}
    for visit in visits:
        day = days.setdefault(visit["date"], {"date": visit["date"], "active_seconds": 0, "page_visits": 0, "session_count": 0, "sessions": set()})
        day["active_seconds"] += visit["duration_seconds"]
        day["page_visits"] += 1
        day["sessions"].add(visit["session_key"])
    daily = [{"date": d["date"], "active_seconds": d["active_seconds"], "active_minutes": d["active_seconds"] // 60,
              "page_visits": d["page_visits"], "session_count": len(d["sessions"])} for d in days.values()]
    total = sum(v["duration_seconds"] for v in visits)
    hours = [0] * 24
    for visit in visits:
        hours[int(visit["hour"])] += visit["duration_seconds"] // 60
    pages = {}
    for visit in visits:
        page = pages.setdefault(visit["page"], {"page": visit["page"], "visit_count": 0, "total_seconds": 0})
        page["visit_count"] += 1
        page["total_seconds"] += visit["duration_seconds"]
    for page in pages.values():
        page["total_minutes"] = page["total_seconds"] // 60
    today = child_today(child).isoformat()
    online = bool(presence["last_seen"] and time.time() - presence["last_seen"] < 180 and presence["online"])
    usage = child["usage"].get(today, [])
    return {
        "summary": {"historical_online_minutes": total // 60, "historical_online_seconds": total,
                    "average_daily_minutes": (total // 60) // max(1, len(daily)), "average_daily_seconds": total // max(1, len(daily)),
                    "total_page_visits": len(visits), "today_sessions": len({v["session_key"] for v in visits if v["date"] == today})},
        "days": daily, "active_hours": hours,
        "online": {"online": online, "status": "online" if online else "offline", "timezone": child_tz(child),
                   "page": presence["page"], "device": {"platform": presence["platform"], "app_version": presence.get("app_version", "")}},
        "device_usage": {"report_count": len(child["usage"]), "total_activity_seconds": sum(a["activity_seconds"] for a in usage),
                         "timezone": child_tz(child), "applications": usage,
                         "days": [{"date": d, "total_activity_seconds": sum(a["activity_seconds"] for a in apps), "applications": apps,
                                   "is_today": d == today} for d, apps in sorted(child["usage"].items())]},
        "page_duration": list(pages.values()),
        "visit_timeline": [{k: v for k, v in visit.items() if k not in ("date", "hour")} for visit in visits[-50:]],
        "timezone": child_tz(child),
    }


def career_json(child):
    items = {}
    daily = {}
    for instance in child["instances"].values():
        snap = instance["snapshot"]
        template_id = next((t[0] for t in TEMPLATES if t[4] == snap["builtin_kind"]), 0)
        for bucket in (items, daily.setdefault(instance["task_date"], {})):
            item = bucket.setdefault(template_id, {"template_id": template_id, "name": snap["name"], "category": snap["category"],
                                                   "completed_count": 0, "record_count": 0, "duration_minutes": 0,
                                                   "attempted_count": 0, "not_completed_count": 0, "missed_count": 0,
                                                   "pending_review_count": 0, "in_progress_count": 0, "not_started_count": 0,
                                                   "points_total": 0})
            item["record_count"] += 1
            item["points_total"] += instance["points_awarded"]
            item["duration_minutes"] += instance["duration_minutes"]
            status = instance["status"]
            key = {"completed": "completed_count", "passed": "completed_count", "missed": "missed_count",
                   "in_progress": "in_progress_count", "not_started": "not_started_count", "failed": "not_completed_count"}.get(status)
            if key:
                item[key] += 1
            if status not in ("not_started",):
                item["attempted_count"] += 1
    values = list(items.values())
    total = lambda key: sum(i[key] for i in values)
    return {"completed_total": total("completed_count"), "planned_total": total("record_count"), "attempted_total": total("attempted_count"),
            "not_completed_total": total("not_completed_count"), "missed_total": total("missed_count"), "pending_review_total": 0,
            "in_progress_total": total("in_progress_count"), "not_started_total": total("not_started_count"), "items": values,
            "daily_items": {d: list(v.values()) for d, v in daily.items()}, "completion_periods": {}}


def presence_json(child):
    visits = child["presence"]["visits"]
    week_start = (child_today(child) - timedelta(days=6)).isoformat()
    minutes = sum(v["duration_seconds"] for v in visits if v["date"] >= week_start) // 60
    return {"weekly_active_minutes": minutes, "weekly_active_label": f"{minutes} 分钟", "days": [], "hourly": [0] * 24,
            "rest_period_configured": child["sleep"] is not None, "sleep_period": sleep_json(child), "timezone": child_tz(child)}


@route("GET", r"/parent/children/(\d+)/workspace", "parent")
def workspace(req, child_id):
    child = linked_child(req.member, child_id)
    settle(child)
    ensure_day(child, child_today(child))
    tab = req.arg("tab", "today")
    if tab == "today":
        return {"today": today_summary(child), "accounts": accounts_json(child), "finance": finance_json(child),
                "presence": presence_json(child)}
    if tab == "tasks":
        return {"templates": [template_json(t) for t in TEMPLATES],
                "plans": [plan_json(p) for p in child["plans"].values() if not p.get("deleted_on")], "pending_review_count": 0}
    if tab == "footprint":
        return workspace_footprint(child)
    if tab == "career":
        return career_json(child)
    if tab == "settings":
        return {"effective_start_date": child["effective_start_date"] or "", "sleep_period": sleep_json(child),
                "device_usage_rule": usage_rule_json(child),
                "financial_settings": dict(child["finance"], loan_daily_rate=loan_daily_rate(child))}
    raise Fail(422, "V4-VALIDATION-42201", "tab 无效")


# --- Wishes


@route("GET", "/parent/wishes", "parent")
def parent_wishes(req):
    return {"items": [wish_json(w) for w in S.wishes.values() if w["owner"] == req.member["id"]]}


@route("POST", "/parent/wishes", "parent")
def parent_wish_create(req):
    wish = wish_body(req.body) | {"id": S.new_id(), "owner": req.member["id"], "status": "active"}
    S.wishes[wish["id"]] = wish
    return {"wish": wish_json(wish)}


def own_wish(req, wish_id):
    wish = S.wishes.get(int(wish_id))
    if wish is None or wish["owner"] != req.member["id"]:
        raise Fail(404, "V4-WISH-40401", "愿望不存在")
    return wish


@route("PUT", r"/parent/wishes/(\d+)", "parent")
def parent_wish_update(req, wish_id):
    wish = own_wish(req, wish_id)
    status = req.body.get("status", wish["status"])
    if status not in ("active", "archived"):
        raise Fail(422, "V4-WISH-42205", "状态无效")
    wish.update(wish_body(req.body), status=status)
    return {"wish": wish_json(wish)}


@route("DELETE", r"/parent/wishes/(\d+)", "parent")
def parent_wish_archive(req, wish_id):
    own_wish(req, wish_id)["status"] = "archived"
    return {}


@route("GET", r"/parent/children/(\d+)/wishes", "parent")
def child_wish_options(req, child_id):
    child = linked_child(req.member, child_id)
    return {"items": [wish_json(w, child) for w in S.wishes.values() if w["owner"] == req.member["id"] and w["status"] == "active"]}


@route("PUT", r"/parent/children/(\d+)/wishes", "parent")
def child_wish_options_save(req, child_id):
    child = linked_child(req.member, child_id, manage=True)
    ids = [int(i) for i in req.body.get("wish_ids", [])]
    if any(i not in S.wishes or S.wishes[i]["owner"] != req.member["id"] for i in ids):
        raise Fail(422, "V4-WISH-42206", "愿望不存在")
    child["wish_ids"] = ids
    return {"items": [wish_json(S.wishes[i], child) for i in ids]}


@route("GET", r"/parent/children/(\d+)/wish-redemptions", "parent")
def parent_redemptions(req, child_id):
    return {"items": list(reversed(linked_child(req.member, child_id)["redemptions"]))}


@route("GET", "/child/wishes", "child")
def child_wishes_get(req):
    child = req.child()
    return {"items": [wish_json(w, child) for w in child_wishes(child)], "records": list(reversed(child["redemptions"])),
            "accounts": accounts_json(child), "child": child_json(child)}


@route("GET", "/child/wish-redemptions", "child")
def child_redemptions(req):
    return {"items": list(reversed(req.child()["redemptions"]))}


@route("POST", r"/child/wishes/(\d+)/redeem", "child")
def redeem(req, wish_id):
    child = req.child()
    wish = next((w for w in child_wishes(child) if w["id"] == int(wish_id)), None)
    if wish is None:
        raise Fail(404, "V4-WISH-40401", "愿望不存在")

    def compute():
        state = wish_json(wish, child)
        if state["period_remaining_count"] <= 0:
            raise Fail(422, "V4-WISH-42207", "本周期的兑换次数已用完")
        if child["points"] < wish["points"]:
            raise Fail(422, "V4-WISH-42208", "积分不足")
        before = child["points"]
        record_id = S.new_id()
        log_points(child, -wish["points"], "wish_redemption", "wish_redemption", record_id)
        moment = now_utc()
        child["redemptions"].append({
            "id": record_id, "wish_id": wish["id"], "wish_title": wish["title"], "wish_description": wish["description"],
            "points": wish["points"], "previous_points": before, "current_points": child["points"],
            "redeemed_at": iso(moment), "redeemed_at_local": local_label(moment, child_tz(child)),
            "local_date": local_now(child_tz(child)).date().isoformat(),
            "frequency_unit": wish["frequency_unit"], "frequency_count": wish["frequency_count"]})
        return {"accounts": accounts_json(child)}
    return idempotent(req, req.body.get("idempotency_key"), compute)


# --- The child's own pages


@route("GET", "/child/profile", "child")
def child_profile(req):
    return child_envelope(S.children[req.member["id"]])


@route("PUT", "/child/profile", "child")
def child_setup(req):
    child = S.children[req.member["id"]]
    nickname = str(req.body.get("nickname", "")).strip()
    if not nickname:
        raise Fail(422, "V4-VALIDATION-42201", "请输入孩子姓名")
    req.member["nickname"] = nickname
    if req.body.get("timezone"):
        req.member["timezone"] = str(req.body["timezone"])
    if not child["setup"]:
        child["setup"] = True
        child["binding_code"] = secrets.token_hex(3).upper()
        child["settled_on"] = child_today(child)
    return child_envelope(child)


@route("GET", "/child/settings", "child")
def child_settings(req):
    child = req.child()
    sleep = sleep_json(child)
    items = dict(child["items"], sleep_period_enabled="1" if sleep["enabled"] else "0",
                 sleep_start_time=sleep["start_time"], sleep_end_time=sleep["end_time"])
    return {"timezone": child_tz(child), "sleep_period": sleep, "items": items}


@route("PUT", "/child/settings", "child")
def child_settings_put(req):
    child = req.child()
    child["items"].update({str(k): str(v) for k, v in (req.body.get("items") or {}).items() if not str(k).startswith("sleep")})
    return child_settings(req)


# Each growth dimension and the template categories it is scored on; 自律 takes every category.
GROWTH_DIMENSIONS = [("学习", {"学习"}), ("运动", {"运动"}), ("生活", {"生活习惯"}), ("艺术", {"艺术"}),
                     ("自律", {t[3] for t in TEMPLATES})]


def growth_dimensions(child, first, last):
    """Each dimension's score: the share of the week's tasks in its categories that were completed, 0-100."""
    week = [i for i in child["instances"].values() if first <= i["task_date"] <= last and i["status"] != "cancelled"]
    dimensions = []
    for name, categories in GROWTH_DIMENSIONS:
        items = [i for i in week if i["snapshot"]["category"] in categories]
        done = sum(1 for i in items if i["status"] in ("completed", "passed"))
        dimensions.append({"name": name, "score": round(100 * done / len(items)) if items else 0})
    return dimensions


def streak_days(child, today):
    """Days in a row, back from today over the stored days, whose tasks were all completed; an unfinished today doesn't break it."""
    dates = [i["task_date"] for i in child["instances"].values()]
    day, first, streak = today, date.fromisoformat(min(dates)) if dates else today, 0
    while day >= first:
        summary = today_summary(child, day)
        if summary["total"] and summary["completed"] == summary["total"]:
            streak += 1
        elif day != today:
            break
        day -= timedelta(days=1)
    return streak


@route("GET", "/child/data", "child")
def child_data(req):
    child = req.child()
    settle(child)
    today = child_today(child)
    week = []
    for offset in range(6, -1, -1):
        day = today - timedelta(days=offset)
        summary = today_summary(child, day)
        week.append({"id": day.isoformat(), "date": day.isoformat(), "total": summary["total"], "completed": summary["completed"],
                     "rate": summary["rate"], "label": day.strftime("%d"), "points": summary["points"], "minutes": summary["minutes"]})
    total = sum(d["total"] for d in week)
    completed = sum(d["completed"] for d in week)
    return child_envelope(child) | {
        "streak_days": streak_days(child, today),
        "task_completion": {"rate": round(100 * completed / total) if total else 0, "completed": completed, "total": total,
                            "periods": {"week": {"period": "week", "label": "本周", "start_date": week[0]["date"], "end_date": week[-1]["date"],
                                                 "total": total, "completed": completed, "rate": round(100 * completed / total) if total else 0,
                                                 "points": sum(d["points"] for d in week), "minutes": sum(d["minutes"] for d in week),
                                                 "buckets": week}}},
        "balanced_growth": {"dimensions": growth_dimensions(child, week[0]["date"], today.isoformat())},
        "access_records": presence_json(child), "career": career_json(child)}


@route("GET", "/child/financial", "child")
def child_financial(req):
    return financial_payload(req.child())


@route("POST", r"/child/savings/(deposit|withdraw)", "child")
def child_savings(req, direction):
    child = req.child()
    return idempotent(req, req.body.get("idempotency_key"), lambda: transfer(child, direction, req.body.get("amount")))


@route("POST", "/child/loans", "child")
def child_loan(req):
    child = req.child()

    def compute():
        if not re.fullmatch(r"[1-9]\d{0,8}", str(req.body.get("amount", ""))):
            raise Fail(422, "V4-FINANCE-42201", "请输入整数贷款金额")
        amount = float(req.body["amount"])
        count = int(req.body.get("installment_count", 30))
        if count < 1 or count > 365:
            raise Fail(422, "V4-FINANCE-42206", "分期数无效")
        settle(child)
        if amount > credit_json(child)["available"]:
            raise Fail(422, "V4-FINANCE-42207", "超出可用额度")
        loan = {"id": S.new_id(), "principal_amount": amount, "remaining_principal": amount, "installment_count": count,
                "installments_paid": 0, "status": "active", "daily_interest_rate": loan_daily_rate(child), "created_at": iso(now_utc())}
        child["loans"].append(loan)
        log_points(child, amount, "loan_disbursement", "loan", loan["id"])
        notify_parents(child, "loan_created", "孩子贷款", f"{child_member(child)['nickname']}贷款 {int(amount)} 积分")
        return {"accounts": accounts_json(child), "finance": finance_json(child), "loan": loan}
    return idempotent(req, req.body.get("idempotency_key"), compute)


@route("POST", "/child/presence", "child")
def child_presence(req):
    child = req.child()
    presence = child["presence"]
    event = req.body.get("event", "heartbeat")
    moment = time.time()
    local = local_now(child_tz(child))
    if presence["page"] and presence["last_seen"]:
        presence["visits"].append({"id": S.new_id(), "session_key": presence["session_key"], "previous_page": presence.get("previous", ""),
                                   "page": presence["page"], "entered_at_local": local.strftime("%Y-%m-%d %H:%M"),
                                   "left_at_local": local.strftime("%Y-%m-%d %H:%M"), "duration_seconds": int(min(moment - presence["last_seen"], 180)),
                                   "end_reason": req.body.get("end_reason") or "", "platform": presence["platform"],
                                   "app_version": presence.get("app_version", ""), "date": local.date().isoformat(), "hour": local.hour})
    was_online = presence["online"] and presence["last_seen"] and moment - presence["last_seen"] < 180
    presence.update(online=event != "leave", page=str(req.body.get("page", "")), previous=str(req.body.get("previous_page", "")),
                    platform=str(req.body.get("platform", "")), session_key=str(req.body.get("session_key", "")),
                    app_version=str(req.body.get("app_version", "")), last_seen=moment)
    if event == "enter" and not was_online:
        notify_parents(child, "child_online", "孩子上线", f"{child_member(child)['nickname']}进入了叶小圈")
    if event == "leave":
        notify_parents(child, "child_offline", "孩子离线", f"{child_member(child)['nickname']}离开了叶小圈")
    return {}


@route("GET", "/child/screen-time-sync-settings", "child")
def screen_time_settings(req):
    return {"enabled": True, "interval_minutes": 15}


@route("POST", "/child/device-usage-reports", "child")
def usage_report(req):
    child = S.children[req.member["id"]]
    day = str(req.body.get("date", child_today(child).isoformat()))
    apps = [{"identifier": str(a.get("identifier", "")), "display_name": str(a.get("display_name", a.get("identifier", ""))),
             "activity_seconds": int(a.get("activity_seconds", 0)), "pickups": int(a.get("pickups", 0)),
             "notifications": int(a.get("notifications", 0)), "kind": "application"} for a in req.body.get("applications", [])]
    child["usage"][day] = apps
    return {"date": day, "application_count": len(apps)}


@route("POST", "/child/device-usage-settle", "child")
def usage_settle(req):
    """Over the rule's daily limit (apps not excluded) deducts the rule's points once per day."""
    child = S.children[req.member["id"]]
    rule = child["usage_rule"]
    day = child_today(child).isoformat()
    if not child["setup"] or not rule or not rule["enabled"]:
        return {"deducted": False}
    excluded = {a["identifier"] for a in rule["excluded_apps"]}
    total = sum(a["activity_seconds"] for a in child["usage"].get(day, []) if a["identifier"] not in excluded)
    last = rule.get("last_deduction") or {}
    if total > rule["daily_limit_minutes"] * 60 and last.get("usage_date") != day:
        before = child["points"]
        deduction = min(rule["deduction_points"], max(0, int(child["points"])))
        log_points(child, -deduction, "device_usage_over_limit", "device_usage", None)
        rule["last_deduction"] = {"usage_date": day, "created_at": iso(now_utc()), "daily_total_seconds": total,
                                  "deduction_points": deduction, "points_before": before, "points_after": child["points"]}
        return {"deducted": True, "deduction": rule["last_deduction"]}
    return {"deducted": False}


# --- Suggestions, push and VIP


@route("GET", "/suggestions", "any")
def suggestions(req):
    return {"items": [s for s in reversed(list(S.suggestions.values())) if s["member"] == req.member["id"]]}


@route("GET", r"/suggestions/(\d+)", "any")
def suggestion(req, suggestion_id):
    item = S.suggestions.get(int(suggestion_id))
    if item is None or item["member"] != req.member["id"]:
        raise Fail(404, "V4-SUGGESTION-40401", "建议记录不存在")
    return item


SUGGESTION_CATEGORIES = {"feature": "功能建议", "bug": "问题反馈", "content": "内容建议", "other": "其他"}


@route("POST", "/suggestions", "any")
def suggestion_create(req):
    title, content = str(req.body.get("title", "")).strip(), str(req.body.get("content", "")).strip()
    if not title or not content:
        raise Fail(422, "V4-SUGGESTION-42201", "请填写标题和内容")
    category = str(req.body.get("category", "other"))
    moment = iso(now_utc())
    item = {"id": S.new_id(), "member": req.member["id"], "category": category,
            "category_label": SUGGESTION_CATEGORIES.get(category, category), "title": title, "content": content,
            "status": "received", "status_label": "已收到", "admin_reply": "", "admin_reply_at": None,
            "created_at": moment, "updated_at": moment}
    S.suggestions[item["id"]] = item
    return item


PUSH_KEYS = ["child_online", "child_offline", "task_completed", "savings_deposit", "savings_withdraw", "loan_created",
             "other_apps_30m", "other_apps_60m", "yecircle_online_60m", "vip_expiring", "vip_expired"]


@route("GET", "/push/preferences", "any")
def push_preferences(req):
    return {"preferences": {k: req.member["push_preferences"].get(k, True) for k in PUSH_KEYS}}


@route("PUT", "/push/preferences", "any")
def push_preferences_put(req):
    for key, value in (req.body.get("preferences") or {}).items():
        if key in PUSH_KEYS:
            req.member["push_preferences"][key] = bool(value)
    return push_preferences(req)


@route("GET", "/push/messages", "any")
def push_messages(req):
    limit = max(1, min(200, int(req.arg("limit", "200"))))
    mine = [m for m in reversed(S.push_messages) if m["parent"] == req.member["id"]]
    items = [dict({k: v for k, v in m.items() if k != "parent"}, is_read=m["id"] in req.member["read_messages"]) for m in mine[:limit]]
    return {"items": items, "unread_count": len([m for m in mine if m["id"] not in req.member["read_messages"]])}


@route("POST", "/push/messages/read", "any")
def push_read(req):
    req.member["read_messages"].update(m["id"] for m in S.push_messages if m["parent"] == req.member["id"])
    return {"unread_count": 0}


@route("POST", "/push/devices", "parent")
def push_device(req):
    token = str(req.body.get("device_token", "")).strip()
    if not token:
        raise Fail(422, "V4-PUSH-42201", "设备令牌为空")
    S.push_devices[token] = {"member": req.member["id"], "platform": req.body.get("platform"), "bundle_id": req.body.get("bundle_id")}
    return {}


@route("DELETE", "/push/devices", "any")
def push_device_delete(req):
    token = req.body.get("device_token")
    for key in [k for k, v in S.push_devices.items() if v["member"] == req.member["id"] and (not token or k == token)]:
        del S.push_devices[key]
    return {}


VIP_PRODUCTS = [{"key": "vip_month", "type": "subscription", "title": "VIP 月卡", "description": "30 天 VIP",
                 "price_cny": "30.00", "price_fen": 3000, "domestic_available": True, "days": 30},
                {"key": "annual", "type": "subscription", "title": "VIP 年卡", "description": "365 天 VIP",
                 "price_cny": "298.00", "price_fen": 29800, "domestic_available": True, "days": 365}]


def vip_status_json(member):
    return {"is_vip": is_vip(member), "tier": "vip" if is_vip(member) else "regular",
            "source": member["vip_source"] if is_vip(member) else "none",
            "expires_at": iso(member["vip_expires_at"]) if member.get("vip_expires_at") else None, "auto_renewing": False}


@route("GET", "/vip/products", "any")
def vip_products(req):
    return {"enabled": True, "currency": "CNY", "products": [{k: v for k, v in p.items() if k != "days"} for p in VIP_PRODUCTS],
            "purchase_account_token": hashlib.sha256(str(req.member["id"]).encode()).hexdigest()[:32],
            "legal": {"terms_url": "", "privacy_url": "", "support_url": ""},
            "domestic": {"enabled": True, "channels": ["alipay", "wechat"], "subscription_mode": "manual"}}


@route("GET", "/vip/status", "any")
def vip_status(req):
    return vip_status_json(owner_for_vip(req.member))


@route("POST", "/parent/vip/domestic/orders", "parent")
def vip_order(req):
    product = next((p for p in VIP_PRODUCTS if p["key"] == req.body.get("product_key")), None)
    channel = req.body.get("channel")
    if product is None or channel not in ("alipay", "wechat"):
        raise Fail(422, "V4-VIP-42201", "商品或支付方式无效")
    order_no = "YC" + secrets.token_hex(6).upper()
    S.orders[order_no] = {"member": req.member["id"], "product": product, "status": "pending"}
    # The payment parameters name a sandbox merchant; no payment can complete from here.
    payment = {"order_string": f"app_id=sandbox&biz_content=%7B%22out_trade_no%22%3A%22{order_no}%22%7D"} if channel == "alipay" else \
        {"app_id": "wx-sandbox", "partner_id": "sandbox", "prepay_id": order_no, "package_value": "Sign=WXPay",
         "nonce_str": secrets.token_hex(8), "time_stamp": str(int(time.time())), "sign": "sandbox"}
    return {"order_no": order_no, "payment": payment}


@route("GET", r"/parent/vip/domestic/orders/(\w+)", "parent")
def vip_order_status(req, order_no):
    order = S.orders.get(order_no)
    if order is None or order["member"] != req.member["id"]:
        raise Fail(404, "V4-VIP-40401", "订单不存在")
    data = {"order_no": order_no, "status": order["status"]}
    if order["status"] == "paid":
        data["vip_status"] = vip_status_json(req.member)
    return data


# --- Templates, plans and the child's tasks


@route("GET", "/task-templates", "any")
def task_templates(req):
    return {"items": [template_json(t) for t in TEMPLATES]}


@route("POST", r"/parent/children/(\d+)/task-plans", "parent")
def plan_create(req, child_id):
    child = linked_child(req.member, child_id, manage=True)
    template = template_by_id(req.body.get("template_id", 0))
    plan = {"id": S.new_id(), "name": template["name"], "builtin_kind": template["builtin_kind"], "icon": template["icon"],
            "category": template["category"], "cycle": "daily", "start_date": child_today(child).isoformat(),
            "start_time": template["default_start_time"], "timeout_time": template["timeout_time"],
            "on_time_points": 3, "late_points": 1, "missed_points": -2, "max_completions": 1, "weekdays": [],
            "month_days": [], "config": {}, "piano_account": {}}
    plan_fields(req.body, plan)
    child["plans"][plan["id"]] = plan
    ensure_day(child, child_today(child))
    return {"plan": plan_json(plan)}


def child_plan(child, plan_id):
    plan = child["plans"].get(int(plan_id))
    if plan is None or plan.get("deleted_on"):
        raise Fail(404, "V4-TASK-40403", "任务计划不存在")
    return plan


@route("PUT", r"/parent/children/(\d+)/task-plans/(\d+)", "parent")
def plan_update(req, child_id, plan_id):
    child = linked_child(req.member, child_id, manage=True)
    plan = child_plan(child, plan_id)
    plan_fields({k: v for k, v in req.body.items() if k != "template_id"}, plan)
    # Open instances follow the edited plan; finished ones keep their record.
    for instance in child["instances"].values():
        if instance["plan_id"] == plan["id"] and instance["status"] == "not_started":
            for key in ("timeout_time", "start_time", "on_time_points", "late_points", "missed_points", "max_completions", "config",
                        "piano_account"):
                instance["snapshot"][key] = plan[key]
            instance["snapshot"]["conditions"] = task_conditions(instance)
    return {"plan": plan_json(plan)}


@route("DELETE", r"/parent/children/(\d+)/task-plans/(\d+)", "parent")
def plan_delete(req, child_id, plan_id):
    child = linked_child(req.member, child_id, manage=True)
    plan = child_plan(child, plan_id)
    plan["deleted_on"] = child_today(child)
    for instance in child["instances"].values():
        if instance["plan_id"] == plan["id"] and instance["status"] == "not_started":
            instance["status"] = "cancelled"
    return {}


@route("POST", r"/parent/children/(\d+)/piano/test-connection", "parent")
def piano_test(req, child_id):
    linked_child(req.member, child_id, manage=True)
    if not str(req.body.get("username", "")).strip() or not str(req.body.get("password", "")):
        raise Fail(422, "V4-PIANO-42201", "请填写钢琴账号和密码")
    return {"connection_test_token": secrets.token_hex(8), "ok": True}


@route("GET", r"/parent/children/(\d+)/career/tasks/(\d+)/records", "parent")
def career_records(req, child_id, template_id):
    child = linked_child(req.member, child_id)
    day = req.arg("date", child_today(child).isoformat())
    kind = next((t[4] for t in TEMPLATES if t[0] == int(template_id)), None)
    records = []
    for instance in child["instances"].values():
        if instance["task_date"] == day and instance["snapshot"]["builtin_kind"] == kind:
            payload = kind_payload(child, instance)
            records.append({"instance": task_list_json(instance) | {"started_at": iso(instance["started_at"]) if instance["started_at"] else None,
                                                                    "duration_minutes": instance["duration_minutes"]},
                            "sessions": [instance["session"]] if instance["session"] else [],
                            KIND_KEYS.get(kind, "task"): payload})
    icon = next((t[1] for t in TEMPLATES if t[0] == int(template_id)), "任")
    return {"template": {"icon": icon}, "date": day, "timezone": child_tz(child), "record_count": len(records),
            "child_id": child["id"], "records": records}


@route("GET", r"/parent/children/(\d+)/career/tasks/(\d+)/images/(\d+)", "parent")
def career_image(req, child_id, instance_id, image_id):
    child = linked_child(req.member, child_id)
    instance = child["instances"].get(int(instance_id))
    upload = next((u for u in (instance or {}).get("uploads", []) if u["id"] == int(image_id)), None)
    if upload is None or not upload.get("bytes"):
        raise Fail(404, "V4-TASK-40404", "图片不存在")
    return ("image/jpeg", upload["bytes"])


@route("GET", "/child/tasks", "child")
def child_tasks(req):
    child = req.child()
    settle(child)
    today = child_today(child)
    which = req.arg("filter", "today")
    if which == "today":
        day = today
    elif which == "yesterday":
        day = today - timedelta(days=1)
    elif which == "history":
        try:
            day = date.fromisoformat(req.arg("date", ""))
        except ValueError:
            raise Fail(422, "V4-TASK-42206", "请选择历史日期")
        if day > today:
            raise Fail(422, "V4-TASK-42207", "历史日期不能晚于今天")
    else:
        raise Fail(422, "V4-TASK-42208", "筛选无效")
    ensure_day(child, day)
    items = [task_list_json(i) for i in child["instances"].values() if i["task_date"] == day.isoformat() and i["status"] != "cancelled"]
    return child_envelope(child) | {"items": items, "summary": today_summary(child, day)}


def child_instance(req, instance_id):
    child = req.child()
    instance = child["instances"].get(int(instance_id))
    if instance is None:
        raise Fail(404, "V4-TASK-40401", "任务不存在")
    return child, instance


@route("GET", r"/child/tasks/(\d+)", "child")
def task_detail(req, instance_id):
    child, instance = child_instance(req, instance_id)
    return detail_json(child, instance)


@route("POST", r"/child/tasks/(\d+)/start", "child")
def task_start(req, instance_id):
    child, instance = child_instance(req, instance_id)
    if instance["status"] in ("missed", "cancelled"):
        raise Fail(409, "V4-TASK-40901", "任务已结束")
    if instance["task_date"] != child_today(child).isoformat():
        raise Fail(409, "V4-TASK-40902", "只能开始今天的任务")
    start_session(instance)
    return detail_json(child, instance)


def active_instance(req, instance_id, kind):
    child, instance = child_instance(req, instance_id)
    if instance["snapshot"]["builtin_kind"] != kind and not (kind == "photo" and instance["snapshot"]["builtin_kind"] in PHOTO_KINDS):
        raise Fail(409, "V4-TASK-40903", "任务类型不匹配")
    if instance["status"] in ("missed", "cancelled"):
        raise Fail(409, "V4-TASK-40901", "任务已结束")
    if instance["session"] is None:
        start_session(instance)
    return child, instance


@route("POST", r"/child/tasks/(\d+)/image-upload/prepare", "child")
def image_prepare(req, instance_id):
    child, instance = active_instance(req, instance_id, "photo")
    size = int(req.body.get("size_bytes", 0))
    if size <= 0 or size > 512000:
        raise Fail(422, "V4-TASK-42209", "图片大小不符合要求")
    key = f"evidence/{instance['id']}/{req.body.get('sha256', secrets.token_hex(8))}.jpg"
    upload_id = S.new_id()
    S.pending_uploads = getattr(S, "pending_uploads", {})
    S.pending_uploads[upload_id] = {"key": key, "instance": instance["id"], "bytes": None}
    token = secrets.token_hex(8)
    S.upload_tokens = getattr(S, "upload_tokens", {})
    S.upload_tokens[token] = upload_id
    return {"upload_url": f"{req.headers.get('X-Base', '')}/_upload", "upload_token": token, "key": key, "upload_id": upload_id}


@route("POST", r"/child/tasks/(\d+)/(room-uploads|toothbrush-uploads|jump-uploads|arm-uploads|handwriting-uploads)", "child")
def image_submit(req, instance_id, path):
    child, instance = active_instance(req, instance_id, UPLOAD_PATHS[path])

    def compute():
        pending = getattr(S, "pending_uploads", {}).get(int(req.body.get("upload_id", 0)))
        if pending is None or pending["instance"] != instance["id"] or not pending["bytes"]:
            raise Fail(422, "V4-TASK-42210", "图片尚未上传")
        if hashlib.sha256(pending["bytes"]).hexdigest() != req.body.get("sha256"):
            raise Fail(422, "V4-TASK-42211", "图片校验失败")
        use_ai(req.member)
        # Recognition stand-in: a stored JPEG (starts FF D8) of the declared size counts as a passing photo.
        ok = pending["bytes"][:2] == b"\xff\xd8" and len(pending["bytes"]) == int(req.body.get("size_bytes", -1))
        upload = {"id": S.new_id(), "file_sha256": req.body.get("sha256"), "status": "passed" if ok else "not_passed",
                  "error_code": "", "ai_error_code": "", "ai_call_started": True, "ai_request_id": secrets.token_hex(6),
                  "has_image": True, "image_expired": False, "created_at": iso(now_utc()),
                  "result": {"passed": ok}, "error_message": "" if ok else "未识别到有效的任务照片", "bytes": pending["bytes"]}
        instance["uploads"].append(upload)
        if ok:
            finish_instance(child, instance)
        public = {k: v for k, v in upload.items() if k != "bytes"}
        return {"upload": public, "completed": ok, "progress": {"completed": ok}}
    return idempotent(req, req.body.get("idempotency_key"), compute)


@route("POST", r"/child/tasks/(\d+)/math-answer", "child")
def math_answer(req, instance_id):
    child, instance = active_instance(req, instance_id, "builtin_math_quiz")
    state = instance["state"]
    if state["phase"] in ("completed", "failed"):
        raise Fail(409, "V4-TASK-40904", "本轮小测已结束")
    question = next((q for q in state["questions"] if q["id"] == int(req.body.get("question_id", 0))), None)
    if question is None:
        raise Fail(404, "V4-TASK-40405", "题目不存在")
    state["answers"][question["id"]] = int(req.body.get("selected_option", -1)) == question["answer_index"]
    if len(state["answers"]) == len(state["questions"]):
        state["score"] = round(100 * sum(state["answers"].values()) / len(state["questions"]))
        passed = state["score"] >= passing_score(instance)
        state["phase"] = "completed" if passed else "failed"
        if passed:
            finish_instance(child, instance)
        else:
            instance["session"]["status"] = "failed"
    return {}


@route("POST", r"/child/tasks/(\d+)/new-element-answer", "child")
def new_element_answer(req, instance_id):
    child, instance = active_instance(req, instance_id, "builtin_new_element")
    question = instance["state"]["question"]
    elements, compounds = question["elements"], question["compounds"]
    indices = [int(i) for i in req.body.get("element_indices", [])]
    compound = int(req.body.get("compound_index", -1))
    correct = 0 <= compound < len(compounds) and all(0 <= i < len(elements) for i in indices) and \
        sorted(elements[i] for i in indices) == sorted(formula_elements(compounds[compound]))
    instance["state"]["score"] = 100 if correct else 0
    if correct:
        instance["state"]["phase"] = "completed"
        finish_instance(child, instance)
    return {"correct": correct}


@route("POST", r"/child/tasks/(\d+)/new-element-next", "child")
def new_element_next(req, instance_id):
    child, instance = active_instance(req, instance_id, "builtin_new_element")
    if instance["status"] not in ("completed", "passed"):
        instance["state"] = initial_state(instance)
    return {"new_element": kind_payload(child, instance)}


def element_match_correct(instance, picked):
    """A triple is right when its three entries, each by its place in its column, stand for one element."""
    orders = instance["state"]["orders"]
    elements = set()
    for column in ("english", "chinese", "symbol"):
        index = int(picked.get(f"{column}_index", -1))
        elements.add(orders[column][index] if 0 <= index < len(orders[column]) else None)
    return len(elements) == 1 and None not in elements


@route("POST", r"/child/tasks/(\d+)/element-match-answer", "child")
def element_match_answer(req, instance_id):
    _, instance = active_instance(req, instance_id, "builtin_element_match")
    return {"correct": element_match_correct(instance, req.body)}


@route("POST", r"/child/tasks/(\d+)/element-match-submit", "child")
def element_match_submit(req, instance_id):
    child, instance = active_instance(req, instance_id, "builtin_element_match")
    matches = req.body.get("matches", [])
    if len(matches) != 10:
        raise Fail(422, "V4-TASK-42212", "需要完成 10 组配对")
    score = 10 * sum(1 for m in matches if element_match_correct(instance, m))
    instance["state"]["score"] = score
    passed = score >= passing_score(instance)
    if passed:
        instance["state"]["phase"] = "completed"
        finish_instance(child, instance)
    return {"passed": passed, "score": score}


@route("POST", r"/child/tasks/(\d+)/math-word-problem-submit", "child")
def math_word_submit(req, instance_id):
    child, instance = active_instance(req, instance_id, "builtin_math_word_problem")

    def compute():
        use_ai(req.member)
        state = instance["state"]
        answers = {int(a.get("question_id", 0)): str(a.get("answer", "")) for a in req.body.get("answers", [])}
        results = []
        # Grading stand-in: an answer whose last number equals the sum is right (100), else 0.
        for n, question in enumerate(state["questions"], start=1):
            numbers = re.findall(r"-?\d+", answers.get(question["id"], ""))
            correct = bool(numbers) and int(numbers[-1]) == question["answer"]
            results.append({"sequence_no": n, "question_id": question["id"], "score": 100.0 if correct else 0.0, "correct": correct,
                            "answer": answers.get(question["id"], ""), "feedback": "正确" if correct else "答案不正确",
                            "reasoning_summary": "", "modeling_summary": "", "reference_solution": f"{question['a']} + {question['b']} = {question['answer']}",
                            "title": f"第 {n} 题", "analysis": ""})
        average = round(sum(r["score"] for r in results) / len(results), 1)
        passed = average >= passing_score(instance)
        state["result"] = {"status": "success", "score": average, "average_score": average, "passing_score": passing_score(instance),
                           "summary": "通过" if passed else "未通过", "overall_feedback": "", "question_results": results}
        state["history"].append({"local_date": child_today(child).isoformat(), "recorded_at_local": local_label(now_utc(), child_tz(child)),
                                 "status": "succeeded", "outcome_status": "passed" if passed else "not_passed", "passed": passed,
                                 "question_count": len(results), "average_score": average, "passing_score": passing_score(instance),
                                 "technical_failure": False, "error_message": "",
                                 "answers": [{"sequence_no": r["sequence_no"], "answer": r["answer"]} for r in results],
                                 "question_results": results})
        state["phase"] = "completed" if passed else "failed"
        if passed:
            finish_instance(child, instance)
        else:
            instance["session"]["status"] = "failed"
        return {"technical_failure": False, "math_word_problem": kind_payload(child, instance)}
    return idempotent(req, req.body.get("idempotency_key"), compute)


@route("POST", r"/child/tasks/(\d+)/math-word-problem-invalidate", "child")
def math_word_invalidate(req, instance_id):
    child, instance = active_instance(req, instance_id, "builtin_math_word_problem")
    if instance["status"] not in ("completed", "passed"):
        instance["session"]["status"] = "invalidated"
        instance["state"]["phase"] = "invalidated"
    return {"math_word_problem": kind_payload(child, instance)}


def audio_bytes(body, max_ms):
    try:
        data = base64.b64decode(body.get("audio_base64", ""), validate=True)
    except Exception:
        raise Fail(422, "V4-AUDIO-42201", "录音数据无效")
    if not data or len(data) != int(body.get("size_bytes", -1)) or hashlib.sha256(data).hexdigest() != body.get("sha256"):
        raise Fail(422, "V4-AUDIO-42202", "录音校验失败")
    if int(body.get("duration_ms", 0)) > max_ms:
        raise Fail(422, "V4-AUDIO-42203", "录音过长")
    return data


@route("POST", r"/child/tasks/(\d+)/poetry-study-next", "child")
def poetry_next(req, instance_id):
    child, instance = active_instance(req, instance_id, "builtin_poetry_study")
    if instance["state"].get("phase") == "study":
        instance["state"]["phase"] = "quiz"
    return detail_json(child, instance)


@route("POST", r"/child/tasks/(\d+)/poetry-answer", "child")
def poetry_answer(req, instance_id):
    child, instance = active_instance(req, instance_id, "builtin_poetry_study")

    def compute():
        data = audio_bytes(req.body, 31000)
        use_ai(req.member)
        # Speech stand-in: a recording of at least one second with sound past its header passes.
        passed = int(req.body.get("duration_ms", 0)) >= 1000 and any(b != 0 for b in data[44:])
        instance["state"]["last_result"] = {"technical_failure": False, "passed": passed}
        # One question a round: once it is answered no question is left, passed or not.
        instance["state"]["phase"] = "completed" if passed else "failed"
        if passed:
            finish_instance(child, instance)
        else:
            instance["session"]["status"] = "failed"
        return {"technical_failure": False, "can_retry": not passed, "poetry": kind_payload(child, instance)}
    return idempotent(req, req.body.get("idempotency_key"), compute)


def reading_segment(body, sequence_no):
    data = audio_bytes(body, 605000)
    duration = int(body.get("duration_ms", 0))
    ok = duration >= 10000 and any(b != 0 for b in data[44:])
    # Transcription stand-in: a recording of sound gets a fixed transcript naming its length.
    return {"sequence_no": sequence_no, "status": "succeeded" if ok else "empty",
            "transcript": f"朗读片段 {sequence_no}（{duration // 1000} 秒）" if ok else "",
            "error_message": "" if ok else "没有识别到朗读内容", "duration_ms": duration, "created_at": iso(now_utc())}


@route("POST", r"/child/tasks/(\d+)/reading-segments", "child")
def reading_segments(req, instance_id):
    child, instance = active_instance(req, instance_id, "builtin_bilingual_reading")
    use_ai(req.member)
    state = instance["state"]
    segment = reading_segment(req.body, int(req.body.get("sequence_no", len(state["segments"]) + 1)))
    state["segments"] = [s for s in state["segments"] if s["sequence_no"] != segment["sequence_no"]] + [segment]
    state["phase"] = "recording"
    return kind_payload(child, instance)


@route("POST", r"/child/tasks/(\d+)/reading-submit", "child")
def reading_submit(req, instance_id):
    child, instance = active_instance(req, instance_id, "builtin_bilingual_reading")

    def compute():
        use_ai(req.member)
        state = instance["state"]
        for body in req.body.get("segments", []):
            state["segments"].append(reading_segment(body, len(state["segments"]) + 1))
        state["phase"] = "recording"
        return kind_payload(child, instance)
    return idempotent(req, req.body.get("idempotency_key"), compute)


@route("POST", r"/child/tasks/(\d+)/reading-finish", "child")
def reading_finish(req, instance_id):
    child, instance = active_instance(req, instance_id, "builtin_bilingual_reading")

    def compute():
        state = instance["state"]
        recorded = sum(s["duration_ms"] for s in state["segments"] if s["status"] == "succeeded")
        if recorded <= 0:
            state["phase"] = "failed"
            instance["session"]["status"] = "failed"
        else:
            use_ai(req.member)
            state["questions"] = [{"id": instance["id"] * 10 + n, "question": f"第 {n} 题：朗读的内容是什么？",
                                   "options": ["阅读材料", "数学题", "古诗"], "answer_index": 0} for n in (1, 2)]
            state["phase"] = "quiz"
        return kind_payload(child, instance)
    return idempotent(req, req.body.get("idempotency_key"), compute)


@route("POST", r"/child/tasks/(\d+)/reading-abort", "child")
def reading_abort(req, instance_id):
    child, instance = active_instance(req, instance_id, "builtin_bilingual_reading")
    instance["state"]["phase"] = "failed"
    instance["session"]["status"] = "aborted"
    return kind_payload(child, instance)


@route("POST", r"/child/tasks/(\d+)/reading-answer", "child")
def reading_answer(req, instance_id):
    child, instance = active_instance(req, instance_id, "builtin_bilingual_reading")
    state = instance["state"]
    question = next((q for q in state["questions"] if q["id"] == int(req.body.get("question_id", 0))), None)
    if question is None:
        raise Fail(404, "V4-TASK-40405", "题目不存在")
    correct = int(req.body.get("selected_index", -1)) == question["answer_index"]
    state["answers"][question["id"]] = correct
    if len(state["answers"]) == len(state["questions"]):
        passed = 100 * sum(state["answers"].values()) / len(state["questions"]) >= READING_PASSING_SCORE
        state["phase"] = "completed" if passed else "failed"
        if passed:
            finish_instance(child, instance)
        else:
            instance["session"]["status"] = "failed"
    return {"answer": {"correct": correct}, "snapshot": kind_payload(child, instance)}


@route("POST", r"/child/tasks/(\d+)/piano-sync", "child")
def piano_sync(req, instance_id):
    child, instance = active_instance(req, instance_id, "builtin_piano_practice")

    def compute():
        # Vendor stand-in: one practice record per sync, its figures derived from the stored account's name.
        account = (instance["snapshot"].get("piano_account") or {}).get("username") or str(child["id"])
        seed = int(hashlib.sha256(account.encode()).hexdigest()[:6], 16)
        start = local_now(child_tz(child)) - timedelta(minutes=12)
        instance["state"]["records"].append({"started_local": start.strftime("%Y-%m-%d %H:%M"),
                                             "ended_local": local_now(child_tz(child)).strftime("%Y-%m-%d %H:%M"),
                                             "duration_minutes": 12.0, "key_count": 1000 + seed % 500, "stability": 70.0 + seed % 20})
        payload = kind_payload(child, instance)
        state = payload["state"]
        if all(state["checks"][m] for m in state["selected_metrics"] if m in state["checks"]):
            finish_instance(child, instance)
            payload = kind_payload(child, instance)
        return {"piano": payload}
    return idempotent(req, req.body.get("idempotency_key"), compute)


@route("POST", r"/child/tasks/(\d+)/smart-jump-rope-sync", "child")
def rope_sync(req, instance_id):
    child, instance = active_instance(req, instance_id, "builtin_smart_jump_rope")
    if instance["task_date"] != child_today(child).isoformat():
        raise Fail(409, "V4-TASK-40902", "智能跳绳只同步当天的任务")

    def compute():
        state = instance["state"]
        state["readings"].add(str(req.body.get("reading_key", "")))
        for record in req.body.get("records", []):
            key = str(record.get("record_key", ""))
            if key and key not in state["records"]:
                state["records"][key] = {"count": int(record.get("count", 0)), "duration_seconds": int(record.get("duration_seconds", 0))}
        if req.body.get("daily_total_authoritative"):
            state["daily_total"] = max(state["daily_total"], int(req.body.get("daily_total_count", 0)))
            state["daily_duration"] = max(state["daily_duration"], int(req.body.get("daily_total_duration_seconds", 0)))
        if rope_progress(instance)["completed"]:
            finish_instance(child, instance)
        return {"smart_jump_rope": kind_payload(child, instance)}
    return idempotent(req, req.body.get("idempotency_key"), compute)


# --- Test hooks: only a test's own call reaches these.


@route("POST", r"/_test/orders/(\w+)/paid")
def test_order_paid(req, order_no):
    if order_no == "latest" and S.orders:
        order_no = list(S.orders)[-1]
    order = S.orders.get(order_no)
    if order is None:
        raise Fail(404, "V4-VIP-40401", "订单不存在")
    order["status"] = "paid"
    member = S.members[order["member"]]
    start = max(now_utc(), member.get("vip_expires_at") or now_utc())
    member["vip_expires_at"] = start + timedelta(days=order["product"]["days"])
    member["vip_source"] = "domestic"
    return {"order_no": order_no, "status": "paid"}


@route("GET", "/_test/push-devices")
def test_push_devices(req):
    return {"items": [{"device_token": token} | device for token, device in S.push_devices.items()]}


@route("POST", "/_test/startup-ad")
def test_startup_ad(req):
    image = base64.b64decode(req.body["image_base64"])
    name = f"ad-{hashlib.sha256(image).hexdigest()[:16]}.png"
    S.media[name] = ("image/png", image)
    S.startup_ad = {"title": str(req.body.get("title", "")), "media": name}
    return {"image_url": media_url(req, name, secure=True)}


@route("POST", "/_test/app-release")
def test_app_release(req):
    apk = base64.b64decode(req.body["apk_base64"])
    code = int(req.body["version_code"])
    name = f"yecircle-{code}.apk"
    S.media[name] = ("application/vnd.android.package-archive", apk)
    S.release = {"version_name": str(req.body["version_name"]), "version_code": code,
                 "release_notes": str(req.body.get("release_notes", "")), "sha256": hashlib.sha256(apk).hexdigest(),
                 "size_bytes": len(apk), "media": name}
    return {"apk_url": media_url(req, name)}


@route("POST", "/_test/expire-access-tokens")
def test_expire_tokens(req):
    for token, (sid, _) in list(S.access.items()):
        S.access[token] = (sid, 0)
    return {}


# ----------------------------------------------------------------------------------------------
# HTTP


def parse_multipart(content_type, raw):
    match = re.search(r"boundary=([^;]+)", content_type or "")
    if not match:
        return {}
    fields = {}
    for part in raw.split(b"--" + match.group(1).strip('"').encode()):
        head, _, value = part.partition(b"\r\n\r\n")
        name = re.search(rb'name="([^"]+)"', head)
        if name:
            fields[name.group(1).decode()] = value[:-2] if value.endswith(b"\r\n") else value
    return fields


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if os.environ.get("V4_STUB_LOG"):
            sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))

    def send(self, status, payload, content_type="application/json"):
        data = payload if isinstance(payload, bytes) else json.dumps(payload, ensure_ascii=False, default=list).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        url = urlparse(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        if not url.path.startswith(PREFIX):
            return self.send(404, {"success": False, "message": "not found", "error_code": "V4-HTTP-40400"})
        path = url.path[len(PREFIX):] or "/"
        if path == "/_upload" and self.command == "POST":
            return self.upload(raw)
        try:
            body = json.loads(raw) if raw.strip() else {}
            if not isinstance(body, dict):
                raise ValueError
        except ValueError:
            return self.send(400, {"success": False, "message": "请求格式无效", "error_code": "V4-HTTP-40001"})
        headers = dict(self.headers.items())
        headers["X-Base"] = f"http://{self.headers.get('Host', 'localhost')}{PREFIX}"
        request = Request(self.command, path, parse_qs(url.query), body, headers)
        for method, pattern, role, handler in ROUTES:
            match = pattern.match(path)
            if not match or method != self.command:
                continue
            try:
                with LOCK:
                    if role is not None:
                        request.member, request.session_id = authenticate(headers)
                        if role != "any" and request.member["role"] != role:
                            raise Fail(403, "V4-AUTH-40301", "当前账号不能访问这个页面")
                    result = handler(request, *match.groups())
            except Fail as failure:
                return self.send(failure.status, {"success": False, "message": failure.message, "error_code": failure.code})
            except (KeyError, TypeError, ValueError) as error:
                return self.send(422, {"success": False, "message": f"请求参数无效：{error}", "error_code": "V4-VALIDATION-42200"})
            if isinstance(result, tuple):
                return self.send(200, result[1], result[0])
            return self.send(200, {"success": True, "data": result, "message": "ok"})
        return self.send(404, {"success": False, "message": "接口不存在", "error_code": "V4-HTTP-40400"})

    def upload(self, raw):
        """Storage stand-in: takes the multipart upload (token, key, file) and keeps the bytes."""
        fields = parse_multipart(self.headers.get("Content-Type"), raw)
        with LOCK:
            upload_id = getattr(S, "upload_tokens", {}).pop(fields.get("token", b"").decode(), None)
            pending = getattr(S, "pending_uploads", {}).get(upload_id)
            if pending is None or fields.get("key", b"").decode() != pending["key"] or not fields.get("file"):
                return self.send(401, {"error": "invalid upload token"})
            pending["bytes"] = fields["file"]
        return self.send(200, {"hash": hashlib.sha256(pending["bytes"]).hexdigest(), "key": pending["key"]})

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


def serve_tls(host):
    """A second listener on HTTPS, with a throwaway self-signed certificate for localhost."""
    global TLS_PORT
    directory = tempfile.mkdtemp(prefix="v4-tls-")
    cert, key = os.path.join(directory, "cert.pem"), os.path.join(directory, "key.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1", "-nodes",
                    "-days", "2", "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost",
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    os.remove(key)
    server = ThreadingHTTPServer((host, 0), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    TLS_PORT = server.server_address[1]
    threading.Thread(target=server.serve_forever, daemon=True).start()
    return cert


def main():
    global ACCESS_TTL
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--access-ttl", type=int, default=ACCESS_TTL, help="seconds an access token lives")
    parser.add_argument("--tls", action="store_true", help="also serve HTTPS on a free port (needs openssl); prints TLS <port> <certificate>")
    args = parser.parse_args()
    ACCESS_TTL = args.access_ttl
    if args.tls:
        cert = serve_tls(args.host)
        print(f"TLS {TLS_PORT} {cert}", flush=True)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print(f"LISTENING {server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
