package com.cyretix.pos.license

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Lisensi per device + paket — diverifikasi OFFLINE.
 * App cuma menyimpan PUBLIC key untuk memeriksa tanda tangan "aktivasi"
 * yang dikunci ke kode device.
 *
 * Aktivasi berisi PAKET (Basic/Pro/Premium). Fitur di luar paket dikunci.
 */
object License {

    /** Alfabet kode device, tanpa karakter yang mirip (I/1, O/0). */
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    const val TRIAL_DAYS = 7
    private const val DAY = 24L * 60L * 60L * 1000L

    /** Kunci publik (X.509, Base64) untuk verifikasi aktivasi. */
    private const val PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEIS8sciAI281nHjTYHTN5fBs5z/nSrynBNxLw4+e0f/e0IYCgD2AT7aDtBm2Ccp0vQOpMYbCO7rYkEqHeWa5ZBw=="

    /** Label harga mulai. Harga per paket ada di `Pkg`. */
    const val PRICE_LABEL = "mulai Rp 1.599.000"

    /** Link pembelian. */
    const val BUY_URL = "https://shop.example/pos/#beli"

    /** Kode device stabil dari hash ID mentah, format RYP-XXXX-XXXX-XXXX. */
    fun deviceCode(rawId: String): String {
        val h = MessageDigest.getInstance("SHA-256").digest("rypos-device|$rawId".toByteArray())
        // Each of the first 12 hash bytes maps to one of 32 symbols. 256 is a multiple of 32, so
        // every symbol is equally likely.
        val chars = (0 until 12).map { ALPHABET[(h[it].toInt() and 0xFF) % ALPHABET.length] }
        return "RYP-" + chars.joinToString("").chunked(4).joinToString("-")
    }

    /**
     * User-typed variants with spaces or lowercase letters give the same device code inside the
     * signed message.
     */
    fun normalizeDevice(code: String): String =
        code.trim().uppercase().replace(" ", "")

    /**
     * Keeps letters, digits, '-' and '_' for the URL-safe Base64 signature. Any '=' padding is
     * stripped, which the URL decoder accepts.
     */
    fun normalizeActivation(code: String): String =
        code.filter { it.isLetterOrDigit() || it == '-' || it == '_' }

    /** Payload yang ditandatangani. Format v2 mengunci ke DEVICE + PAKET. */
    fun message(deviceCode: String, pkg: Pkg): String =
        "RYPOS|2|${normalizeDevice(deviceCode)}|${pkg.name}"

    /** Paket dari aktivasi, atau null kalau tidak valid. Prefix huruf = pakét (B/R/P). */
    fun packageOf(deviceCode: String, activation: String): Pkg? {
        // Any decoding or verification exception returns null instead of throwing.
        return runCatching {
            val act = normalizeActivation(activation)
            // The first character picks the package and the rest is the signature. A swapped
            // prefix signs a different message, so it fails.
            val pkg = when (act.firstOrNull()) {
                'B' -> Pkg.BASIC; 'R' -> Pkg.PRO; 'P' -> Pkg.PREMIUM; else -> return null
            }
            val key = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)))
            val sig = Base64.getUrlDecoder().decode(act.drop(1))
            val sv = Signature.getInstance("SHA256withECDSA")
                .apply { initVerify(key) }
            sv.update(message(deviceCode, pkg).toByteArray())
            if (sv.verify(sig)) pkg else null
        }.getOrNull()
    }

    fun verify(deviceCode: String, activation: String): Boolean = packageOf(deviceCode, activation) != null

    data class Status(
        val deviceCode: String,
        val activated: Boolean,
        val daysLeft: Int,
        val clockTampered: Boolean,
        val pkg: Pkg = Pkg.PREMIUM,
    ) {
        /** Operasional jalan kalau sudah aktivasi, ATAU masih trial yang valid. */
        val usable get() = activated || (daysLeft > 0 && !clockTampered)
        fun has(f: Feature) = f in pkg.features
    }

    fun status(deviceCode: String, activation: String?, installAt: Long, lastSeen: Long, now: Long): Status {
        val pkg = if (activation.isNullOrBlank()) null else packageOf(deviceCode, activation)
        // The clock may be up to one day behind the last seen time. Anything earlier counts as
        // tampering.
        val tampered = now < lastSeen - DAY
        // A clock set before the install time counts as zero elapsed days.
        val elapsed = (now - installAt).coerceAtLeast(0L)
        // Integer division: after 6.5 days elapsed, 7 - 6 = 1 day is left.
        val left = TRIAL_DAYS - (elapsed / DAY).toInt()
        // Without a valid activation the package is PREMIUM, so trial users get every feature.
        return Status(deviceCode, pkg != null, left.coerceAtLeast(0), tampered, pkg ?: Pkg.PREMIUM)
    }
}
