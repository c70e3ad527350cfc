/*
 * Loads every account from one JSON array string in private SharedPreferences when constructed and
 * exposes them as a mutable public list; save() writes the whole list back as a single string.
 * Callers change the list or its accounts and then call save(); a new AccountStore reads back what
 * was last saved.
 */
package com.dalvifen.multi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 账号存储：全部账号存成一个 JSON 数组，放在 SharedPreferences 里；构造时读出，save() 写回。 */
public class AccountStore {

    private final SharedPreferences prefs;
    public final List<Account> accounts = new ArrayList<>();

    public AccountStore(Context ctx) {
        prefs = ctx.getSharedPreferences("accounts", Context.MODE_PRIVATE);
        try {
            // A missing key reads as an empty array, so the first run starts with zero accounts.
            JSONArray arr = new JSONArray(prefs.getString("list", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i); Account a = new Account();
                // id is required: getString throws when it is missing, which ends the loop and
                // keeps only the accounts read before it. The other fields fall back to empty or
                // false.
                a.id = o.getString("id"); a.name = o.optString("name"); a.token = o.optString("token");
                a.valid = o.optBoolean("valid");
                accounts.add(a);
            }
        } catch (JSONException e) { Log.e("JDJ_KEEP", "accounts unreadable", e); }
    }

    public void save() {
        JSONArray arr = new JSONArray();
        try {
            for (Account a : accounts) arr.put(new JSONObject().put("id", a.id).put("name", a.name)
                    .put("token", a.token).put("valid", a.valid));
        } catch (JSONException e) { Log.e("JDJ_KEEP", "account not saved", e); return; }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString("list", arr.toString()).apply();
    }
}
