/*
 * Turns a JSON string into two price plans, entitlement rows and a footer, merged over the
 * defaults from fallback(). parse drives the merge and planOf fills each plan, so callers get
 * either null or a fully populated config, never a partial one.
 */
package vip.minichat.app

import org.json.JSONObject

/**
 * 运行时价格/权益配置。
 * parse 遇到空串、"{}"、缺少 plans 或解析失败时返回 null；缺失的字段用 fallback() 的值补齐。
 */
data class RuntimeCfg(
    val v: Int,
    val month: PlanCfg,
    val year: PlanCfg,
    val ents: List<EntCfg>,
    val foot: String
) {
    companion object {
        /**
         * Each call builds a new default config with v = 0; parse uses it to fill any missing plan
         * field, row list or footer.
         */
        fun fallback(): RuntimeCfg = RuntimeCfg(
            v = 0,
            month = PlanCfg(99, 30, 0, "", "https://store.example/item/month"),
            year = PlanCfg(699, 365, 999, "最超值", "https://store.example/item/year"),
            ents = listOf(
                EntCfg("每月访客名额", "50", "10 万"),
                EntCfg("主页帖子", "20 条", "不限"),
                EntCfg("主页置顶", "—", "可以"),
                EntCfg("防护盾 · 防骚扰", "—", "一键开启"),
                EntCfg("发视频", "—", "可以"),
                EntCfg("聊天记录保存", "48 小时", "永久")
            ),
            foot = "VIP：10 万访客/月、记录永久保存、防护盾、发视频、主页不限量还能置顶。点购买用浏览器打开卡发卡付款，付完拿卡密回来核销。"
        )

        /**
         * A missing plan object yields the default plan whole, while a present one falls back key
         * by key, so {"price":199} keeps the default days, old, badge and url.
         */
        private fun planOf(o: JSONObject?, fb: PlanCfg): PlanCfg =
            if (o == null) fb else PlanCfg(
                price = o.optInt("price", fb.price),
                days = o.optInt("days", fb.days),
                old = o.optInt("old", fb.old),
                badge = o.optString("badge", fb.badge),
                url = o.optString("url", fb.url)
            )

        fun parse(raw: String?): RuntimeCfg? {
            if (raw.isNullOrBlank() || raw == "{}") return null
            return try {
                val j = JSONObject(raw)
                // The key only has to be present: a plans value that is not an object still
                // passes, and both plans then come from the defaults.
                if (!j.has("plans")) return null
                val fb = fallback()
                val plans = j.optJSONObject("plans")
                val entsArr = j.optJSONArray("entitlements")
                val ents = mutableListOf<EntCfg>()
                if (entsArr != null) {
                    for (i in 0 until entsArr.length()) {
                        // Non-array entries are skipped, and a row missing its second or third
                        // cell gets a dash there.
                        val row = entsArr.optJSONArray(i) ?: continue
                        val lab = row.optString(0, "")
                        if (lab.isEmpty()) continue // 跳过无标签的行
                        ents.add(EntCfg(lab, row.optString(1, "—"), row.optString(2, "—")))
                    }
                }
                // Rows replace the defaults only as a whole, so if no row survives filtering the
                // default list is used.
                RuntimeCfg(
                    v = j.optInt("v", 0),
                    month = planOf(plans?.optJSONObject("month"), fb.month),
                    year = planOf(plans?.optJSONObject("year"), fb.year),
                    ents = if (ents.isEmpty()) fb.ents else ents,
                    foot = j.optString("footNote", "").ifBlank { fb.foot }
                )
            } catch (_: Throwable) {
                null
            }
        }
    }
}
