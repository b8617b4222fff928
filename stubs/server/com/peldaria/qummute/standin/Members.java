// Part of the stand-in for the Qummute server: the in-memory store of members and their sessions.
package com.peldaria.qummute.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Members {
    private static final Map<Integer, Member> sMembers = new LinkedHashMap<>();
    private static final Map<String, Integer> sSessions = new HashMap<>();
    private static final Map<String, Integer> sNextIds = new HashMap<>();
    private static int sNextMemberId = 1001;

    /** The next id of a kind of thing (location, trip, redemption...), from 1. */
    public static synchronized int nextId(String kind) {
        int id = sNextIds.getOrDefault(kind, 1);
        sNextIds.put(kind, id + 1);
        return id;
    }

    /** A new member with these credentials; 409 if the email is already in use. */
    public static synchronized Member join(String email, String password) {
        if (byEmail(email) != null) {
            throw new StandInServer.Failure(409, "Email already in use: " + email);
        }
        Member member = new Member(sNextMemberId++, email.trim(), password);
        sMembers.put(member.getId(), member);
        return member;
    }

    /** The member using this email (primary or secondary), or null. */
    public static synchronized Member byEmail(String email) {
        if (email == null) {
            return null;
        }
        for (Member member : sMembers.values()) {
            if (member.usesEmail(email)) {
                return member;
            }
        }
        return null;
    }

    public static synchronized Member byId(int memberId) {
        return sMembers.get(memberId);
    }

    public static synchronized List<Member> all() {
        return new ArrayList<>(sMembers.values());
    }

    public static synchronized void remove(Member member) {
        sMembers.remove(member.getId());
        sSessions.values().removeIf(id -> id == member.getId());
    }

    /** The code in the last verification email sent to this address (the member's mailbox), or null. */
    public static synchronized String verifyCodeSentTo(String email) {
        String code = null;
        for (Member member : sMembers.values()) {
            for (Map.Entry<String, String> sent : member.mVerifyCodes.entrySet()) {
                if (sent.getValue().equalsIgnoreCase(email)) {
                    code = sent.getKey();
                }
            }
        }
        return code;
    }

    static synchronized void startSession(String token, Member member) {
        sSessions.put(token, member.getId());
    }

    static synchronized void endSession(String token) {
        sSessions.remove(token);
    }

    static synchronized Member forSession(String token) {
        Integer memberId = sSessions.get(token);
        return memberId == null ? null : sMembers.get(memberId);
    }

    static synchronized void dropSessions() {
        sSessions.clear();
    }
}
