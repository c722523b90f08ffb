/*
 * Finds a signing certificate and its private key on a hardware token through Java's SunPKCS11
 * provider on macOS. Driver libraries are found by walking a fixed set of directories. The public
 * entry points first try every driver and slot with one PIN. If that finds nothing, they offer a
 * driver chooser with up to three PIN tries on the chosen library. PINs are handed out as
 * BorrowedPin leases backed by a shared ten-minute cache, and loaded certificates sit in a
 * five-minute cache keyed by library, slot and thumbprint. Failures are sorted into retry or stop
 * and shown as localized Swing dialogs in English, Czech or German.
 */
package bt.signer;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.pdfbox.util.Hex;

/**
 * Every method of the outer class is static, so both caches and the providers it registers are
 * shared across the whole JVM.
 */
public class MacTokenManager {

    // Session-level certificate cache
    private static final Map<String, CachedCertificate> sessionCertificateCache = new HashMap<>();
    /**
     * Entries older than this (300,000 ms) count as absent: CachedCertificate.isValid compares
     * against it, and getCachedCertificate purges such entries before returning one. The map is
     * guarded by synchronizing on the map object itself, not on PIN_LOCK.
     */
    private static final long SESSION_CACHE_VALIDITY_MS = 5 * 60 * 1000; // 5 minutes

    // Global cached PIN management
    private static final Object PIN_LOCK = new Object();
    /**
     * The class's own copy of the last PIN that opened a token. Borrowers receive clones, and this
     * array is blanked with spaces before it is dropped or replaced, so a lease's close() never
     * touches it.
     */
    private static volatile char[] cachedPin = null;
    private static volatile long pinCacheTimestamp = 0;
    /**
     * Ten minutes (600,000 ms), counted from the last cache or refresh. Each successful use
     * through markSuccess pushes expiry forward: a PIN cached at t=0 and used successfully at t=9
     * min stays valid until t=19 min.
     */
    private static final long PIN_CACHE_VALIDITY_MS = 10 * 60 * 1000; // 10 minutes

    /**
     * Returns a lease on a PIN. It returns null when no valid cached PIN exists and prompting is
     * disallowed, or when the prompt supplier returns null on cancel. A cached PIN is cloned under
     * the lock, so the lease can be wiped on close without affecting the cache; an expired one is
     * wiped and dropped right here. A prompted PIN is not cached yet: cacheOnSuccess defers that
     * to markSuccess, so a PIN the token rejects never enters the cache.
     */
    private static BorrowedPin borrowPin(boolean allowPrompt,
                                         Supplier<char[]> promptSupplier,
                                         String debugTag) {
        char[] pin = null;
        boolean fromCache = false;
        boolean cacheOnSuccess = false;
        long now = System.currentTimeMillis();

        long originalTimestamp = 0;
        synchronized (PIN_LOCK) {
            if (cachedPin != null) {
                long age = now - pinCacheTimestamp;
                if (age < PIN_CACHE_VALIDITY_MS) {
                    pin = cachedPin.clone();
                    fromCache = true;
                    originalTimestamp = pinCacheTimestamp; // Store original timestamp
                } else {
                    // invalidateCachedPinLocked takes PIN_LOCK again. This nested call works
                    // because Java monitors are reentrant for the thread that already holds them.
                    invalidateCachedPinLocked(debugTag + ": Cached PIN expired");
                }
            }
        }

        // The prompt runs outside the lock, so a modal dialog waiting on the user does not hold
        // PIN_LOCK while other threads want to read or clear the cache.
        if (fromCache) {
            Debug.println(debugTag + ": Using cached PIN (age: "
                    + (now - originalTimestamp) + "ms)");
        } else {
            // With prompting disabled, an empty or expired cache yields null rather than a dialog.
            // borrowPinForSigning exposes this choice to outside callers.
            if (!allowPrompt) {
                return null;
            }

            Debug.println(debugTag + ": No valid cached PIN, prompting user");
            char[] entered = promptSupplier.get();
            if (entered == null) {
                Debug.println(debugTag + ": User cancelled PIN entry");
                return null;
            }
            pin = entered;
            cacheOnSuccess = true;
        }

        return new BorrowedPin(pin, fromCache, cacheOnSuccess, debugTag);
    }

    /**
     * Stores a clone rather than the caller's array, because the caller's array belongs to a
     * BorrowedPin that blanks it on close. The previous cached array is blanked before being
     * replaced, so no old PIN copy stays reachable from here.
     */
    private static void cachePin(char[] pin, String debugTag) {
        synchronized (PIN_LOCK) {
            if (cachedPin != null) {
                Arrays.fill(cachedPin, ' ');
            }
            cachedPin = pin.clone();
            pinCacheTimestamp = System.currentTimeMillis();
        }
        Debug.println(debugTag + ": PIN cached for future use");
    }

    /**
     * Slides the expiry window after a cached PIN proved correct. If another thread cleared the
     * cache between borrow and success, nothing is re-cached here, though the debug line is still
     * printed.
     */
    private static void refreshCachedPinTimestamp(String debugTag) {
        synchronized (PIN_LOCK) {
            if (cachedPin != null) {
                pinCacheTimestamp = System.currentTimeMillis();
            }
        }
        Debug.println(debugTag + ": Refreshed cached PIN timestamp");
    }

    /**
     * Despite the name, it acquires PIN_LOCK itself. It therefore works both from borrowPin, which
     * already holds the lock, and from unlocked callers through invalidateCachedPin. The timestamp
     * is reset to 0 even when no PIN was cached.
     */
    private static void invalidateCachedPinLocked(String reason) {
        synchronized (PIN_LOCK) {
            if (cachedPin != null) {
                Arrays.fill(cachedPin, ' ');
                cachedPin = null;
            }
            pinCacheTimestamp = 0;
        }
        Debug.println(reason);
    }

    /**
     * Used after failed logins and by clearCachedPin. It only forwards the reason, which becomes
     * the debug message.
     */
    private static void invalidateCachedPin(String reason) {
        invalidateCachedPinLocked(reason);
    }

    /**
     * A single-use handle on one PIN array, meant for try/finally: pin() for the token login,
     * markSuccess() once the token accepted it, and close() in finally. markSuccess must come
     * before close, because close blanks the very array that markSuccess copies into the cache for
     * a prompted PIN.
     */
    public static final class BorrowedPin implements AutoCloseable {
        private final char[] pin;
        private final boolean fromCache;
        private final boolean cacheOnSuccess;
        private final String debugTag;
        /**
         * These two flags make markSuccess and close each run at most once per lease. A second
         * markSuccess neither refreshes nor re-caches, and a second close does not fill the array
         * again.
         */
        private boolean success;
        private boolean closed;

        private BorrowedPin(char[] pin, boolean fromCache, boolean cacheOnSuccess, String debugTag) {
            this.pin = pin;
            this.fromCache = fromCache;
            this.cacheOnSuccess = cacheOnSuccess;
            this.debugTag = debugTag;
        }

        /**
         * Returns the lease's own array, not a copy. After close() it holds only spaces, so
         * callers have to finish using it inside their try block.
         */
        public char[] pin() {
            return pin;
        }

        public boolean isFromCache() {
            return fromCache;
        }

        /**
         * A cached PIN only gets its timestamp refreshed, while a prompted one (cacheOnSuccess) is
         * copied into the cache. A lease built from the cache never re-caches its array, so the
         * cache keeps its own separate instance.
         */
        public void markSuccess() {
            if (success) {
                return;
            }
            success = true;
            if (fromCache) {
                refreshCachedPinTimestamp(debugTag);
            } else if (cacheOnSuccess) {
                cachePin(pin, debugTag);
            }
        }

        /**
         * After this, pin() returns an array of spaces with the PIN's original length.
         */
        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            if (pin != null) {
                Arrays.fill(pin, ' ');
            }
        }
    }

    /**
     * The prompt text passed as the friendlyName argument is the localized smart-card request.
     * promptForPin recognises that text and picks the detection title on the first attempt; the
     * label itself depends only on attemptNumber.
     */
    private static BorrowedPin borrowSmartCardPin(boolean allowPrompt,
                                                  int attemptNumber,
                                                  String debugTag) {
        return borrowPin(allowPrompt,
                () -> promptForPin(getLocalizedText(LocalizationKeys.ENTER_PIN_SMART_CARD), attemptNumber),
                debugTag);
    }

    /**
     * Used by the per-library retry loop. Here friendlyName is the driver's display name, which
     * promptForPin only compares when choosing a title. The dialog therefore shows the generic
     * PIN-required title, not the driver name.
     */
    private static BorrowedPin borrowPinWithFriendlyName(boolean allowPrompt,
                                                         String friendlyName,
                                                         int attemptNumber,
                                                         String debugTag) {
        return borrowPin(allowPrompt,
                () -> promptForPin(friendlyName, attemptNumber),
                debugTag);
    }

    /**
     * Borrow a PIN for signing operations, using the cache when available and optionally prompting if needed.
     */
    public static BorrowedPin borrowPinForSigning(boolean allowPrompt, int attemptNumber) {
        // The "sign" tag only labels debug output. The lease behaves like any other, so the caller
        // must still call markSuccess and close.
        return borrowSmartCardPin(allowPrompt, attemptNumber, "sign");
    }

    // Cleanup shutdown hook - register once
    private static final Thread shutdownHook = new Thread(() -> {
        // Runs at JVM shutdown and unregisters every provider whose name starts with SunPKCS11,
        // including those kept registered after a successful certificate load.
        logInfo("Shutting down - cleaning up PKCS#11 providers");
        cleanupAllPKCS11Providers();
    });

    static {
        // This block has to stay after the shutdownHook field. Static initializers run in textual
        // order, and registering earlier would pass null to addShutdownHook, which throws.
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * Pairs of display name and absolute library path, and several paths share one display name.
     * getPredefinedDrivers keeps the first position but the last existing path for such a name.
     * loadSignatureCertificateFromLibrary maps a path back to its name by exact string match.
     */
    private static final String[][] PKCS11_LIBRARIES = {
            {"TokenME EVO", "/Library/bit4id/pkcs11/libbit4ipki.dylib"},
            {"ProID+ v2", "/usr/local/lib/ProIDPlus/libproidcm11.dylib"},
            {"ProID+Q v2", "/usr/local/lib/ProIDPlus/libproidqcm11.dylib"},
            {"SafeNet eToken 5110CC", "/usr/local/lib/libeTPkcs11.dylib"},
            {"eObčanka (OpenSC)", "/opt/homebrew/lib/opensc-pkcs11.so"},
            {"eObčanka (OpenSC)", "/usr/local/lib/opensc-pkcs11.so"},
            {"eObčanka (OpenSC)", "/usr/lib/opensc-pkcs11.so"},
            {"eObčanka (OpenSC)", "/Library/OpenSC/lib/opensc-pkcs11.so"}
    };

    // Localized UI texts keyed by language code
    private static final Map<String, Map<String, String>> LOCALIZED_TEXTS = new HashMap<>();

    static {
        // English (default)
        Map<String, String> en = new HashMap<>();
        // Each language map needs the same keys. getLocalizedText falls back to English only when
        // a whole language is missing, so a key absent from, say, the Czech map is shown to Czech
        // users as the raw key. Placeholders such as {0} are filled by plain text replacement.
        en.put("no_token_select_driver", "No inserted token found. Please select a driver:");
        en.put("driver_selection", "Driver Selection");
        en.put("no_drivers_install_opensc", "No drivers found. Install OpenSC: brew install opensc");
        en.put("no_pkcs11_support", "No PKCS#11 Support Available");
        en.put("enter_pin_for", "Enter PIN for token:");
        en.put("pin_required", "PIN Required");
        en.put("no_certificate_found", "No certificate found on selected token.");
        en.put("certificate_error", "Certificate Error");
        en.put("incorrect_pin", "Incorrect PIN. Please try again.");
        en.put("pin_error", "PIN Error");
        en.put("pin_auth_required", "PIN authentication required.");
        en.put("auth_required", "Authentication Required");

        // Error messages with parameters
        en.put("error_no_token_found", "No smart card or token found for {0}. Please ensure the correct token is inserted and try again.");
        en.put("error_driver_incompatible", "The selected driver ({0}) is not compatible with your system or the inserted token.");
        en.put("error_no_token_in_reader", "No token detected in the smart card reader for {0}. Please check that the correct token is properly inserted.");
        en.put("error_token_not_recognized", "The inserted token is not recognized by {0}. Please try a different driver or check your token.");
        en.put("error_reader_not_found", "Smart card reader not found. Please connect your card reader and ensure drivers are installed.");
        en.put("error_access_failed", "Failed to access {0}. Please check that the correct token is inserted and the driver is properly installed.");
        en.put("error_cannot_access", "Cannot access {0}. Review the PIN. Please check your token and try again.");
        en.put("token_access_error", "Token Access Error");
        en.put("error_token_or_pin_final", "Could not access the token after multiple attempts. Please check that the correct token is inserted and try again.");
        en.put("error_generic_multiple_attempts", "Multiple access attempts failed. Please check your token, driver, and try again.");
        en.put("incorrect_pin_retry", "Incorrect PIN. You have {0} attempts remaining.");
        en.put("error_pin_too_many_attempts", "Too many incorrect PIN attempts for {0}. Please remove and reinsert your token to try again.");
        en.put("enter_pin_retry", "Enter PIN (Attempt {0}):");
        en.put("pin_retry_title", "PIN Required - Retry");
        en.put("enter_pin_smart_card", "Enter PIN for your smart card or token:");
        en.put("smart_card_detection", "Smart Card Detection");
        // Maps are registered under the two-letter codes that Locale.getLanguage returns, here en,
        // cs and de.
        LOCALIZED_TEXTS.put("en", en);

        // Czech
        Map<String, String> cs = new HashMap<>();
        cs.put("no_token_select_driver", "Nebyl nalezen vložený token. Vyberte ovladač:");
        cs.put("driver_selection", "Výběr ovladače");
        cs.put("no_drivers_install_opensc", "Nenalezeny žádné ovladače. Nainstalujte OpenSC: brew install opensc");
        cs.put("no_pkcs11_support", "PKCS#11 podpora není dostupná");
        cs.put("enter_pin_for", "Zadejte PIN pro token:");
        cs.put("pin_required", "Vyžadován PIN");
        cs.put("no_certificate_found", "Na vybraném tokenu nebyl nalezen certifikát.");
        cs.put("certificate_error", "Chyba certifikátu");
        cs.put("incorrect_pin", "Nesprávný PIN. Zkuste to znovu.");
        cs.put("pin_error", "Chyba PIN");
        cs.put("pin_auth_required", "Vyžadována PIN autentifikace.");
        cs.put("auth_required", "Vyžadována autentifikace");

        // Error messages with parameters
        cs.put("error_no_token_found", "Pro {0} nebyl nalezen žádný token. Ujistěte se, že je vložen správný token a zkuste to znovu.");
        cs.put("error_driver_incompatible", "Vybraný ovladač ({0}) není kompatibilní s vaším systémem nebo vloženým tokenem.");
        cs.put("error_no_token_in_reader", "Pro {0} nebyl detekován žádný token ve čtečce. Zkontrolujte, že je správný token řádně vložen.");
        cs.put("error_token_not_recognized", "Vložený token není rozpoznán ovladačem {0}. Zkuste jiný ovladač nebo zkontrolujte váš token.");
        cs.put("error_reader_not_found", "Čtečka čipových karet nebyla nalezena. Připojte čtečku a ujistěte se, že jsou nainstalovány ovladače.");
        cs.put("error_access_failed", "Přístup k {0} se nezdařil. Zkontrolujte, že je vložen správný token a ovladač je správně nainstalován.");
        cs.put("error_cannot_access", "Nelze získat přístup k {0}. Ověřte PIN. Zkontrolujte váš token a zkuste to znovu.");
        cs.put("token_access_error", "Chyba přístupu k tokenu");
        cs.put("error_token_or_pin_final", "Po několika pokusech se nepodařilo získat přístup k tokenu. Zkontrolujte, že je vložen správný token a zkuste to znovu.");
        cs.put("error_generic_multiple_attempts", "Několik pokusů o přístup selhalo. Zkontrolujte váš token, ovladač a zkuste to znovu.");
        cs.put("incorrect_pin_retry", "Nesprávný PIN. Zbývá vám {0} pokusů.");
        cs.put("error_pin_too_many_attempts", "Příliš mnoho nesprávných pokusů o PIN pro {0}. Vyjměte a znovu vložte token a zkuste to znovu.");
        cs.put("enter_pin_retry", "Zadejte PIN (Pokus {0}):");
        cs.put("pin_retry_title", "Vyžadován PIN - Opakování");
        cs.put("enter_pin_smart_card", "Zadejte PIN pro vaši čipovou kartu nebo token:");
        cs.put("smart_card_detection", "Detekce čipové karty");
        LOCALIZED_TEXTS.put("cs", cs);

        // German
        Map<String, String> de = new HashMap<>();
        de.put("no_token_select_driver", "Kein eingefügter Token gefunden. Bitte wählen Sie einen Treiber:");
        de.put("driver_selection", "Treiberauswahl");
        de.put("no_drivers_install_opensc", "Keine Treiber gefunden. Installieren Sie OpenSC: brew install opensc");
        de.put("no_pkcs11_support", "Keine PKCS#11-Unterstützung verfügbar");
        de.put("enter_pin_for", "PIN eingeben für:");
        de.put("pin_required", "PIN erforderlich");
        de.put("no_certificate_found", "Kein Zertifikat auf dem ausgewählten Token gefunden.");
        de.put("certificate_error", "Zertifikatsfehler");
        de.put("incorrect_pin", "Falsche PIN. Bitte versuchen Sie es erneut.");
        de.put("pin_error", "PIN-Fehler");
        de.put("pin_auth_required", "PIN-Authentifizierung erforderlich.");
        de.put("auth_required", "Authentifizierung erforderlich");

        // Error messages with parameters
        de.put("error_no_token_found", "Keine Smartcard oder Token für {0} gefunden. Stellen Sie sicher, dass der richtige Token eingelegt ist und versuchen Sie es erneut.");
        de.put("error_driver_incompatible", "Der ausgewählte Treiber ({0}) ist nicht kompatibel mit Ihrem System oder dem eingelegten Token.");
        de.put("error_no_token_in_reader", "Kein Token im Smartcard-Leser für {0} erkannt. Überprüfen Sie, dass der richtige Token ordnungsgemäß eingelegt ist.");
        de.put("error_token_not_recognized", "Der eingelegte Token wird von {0} nicht erkannt. Versuchen Sie einen anderen Treiber oder überprüfen Sie Ihren Token.");
        de.put("error_reader_not_found", "Smartcard-Leser nicht gefunden. Schließen Sie Ihren Kartenleser an und stellen Sie sicher, dass die Treiber installiert sind.");
        de.put("error_access_failed", "Zugriff auf {0} fehlgeschlagen. Überprüfen Sie, dass der richtige Token eingelegt und der Treiber ordnungsgemäß installiert ist.");
        de.put("error_cannot_access", "Zugriff auf {0} nicht möglich. Überprüfen Sie Ihren Token und versuchen Sie es erneut.");
        de.put("token_access_error", "Token-Zugriffsfehler");
        de.put("error_token_or_pin_final", "Nach mehreren Versuchen konnte nicht auf den Token zugegriffen werden. Überprüfen Sie, dass der richtige Token eingelegt ist und versuchen Sie es erneut.");
        de.put("error_generic_multiple_attempts", "Mehrere Zugriffsversuche fehlgeschlagen. Überprüfen Sie Ihren Token, Treiber und versuchen Sie es erneut.");
        de.put("incorrect_pin_retry", "Falsche PIN. Sie haben noch {0} Versuche.");
        de.put("error_pin_too_many_attempts", "Zu viele falsche PIN-Versuche für {0}. Bitte entfernen und setzen Sie Ihren Token erneut ein, um es erneut zu versuchen.");
        de.put("enter_pin_retry", "PIN eingeben (Versuch {0}):");
        de.put("pin_retry_title", "PIN erforderlich - Wiederholen");
        de.put("enter_pin_smart_card", "PIN für Ihre Smartcard oder Token eingeben:");
        de.put("smart_card_detection", "Smartcard-Erkennung");
        LOCALIZED_TEXTS.put("de", de);
    }

    /**
     * Cached certificate with metadata
     */
    private static class CachedCertificate {
        /**
         * Fields are fixed at construction, and timestamp is the creation time. Re-caching the
         * same certificate under the same key replaces the entry and restarts its five-minute
         * life.
         */
        final BTSignatureCertificate certificate;
        final long timestamp;
        final String libraryPath;
        final int slot;

        CachedCertificate(BTSignatureCertificate cert, String libPath, int slotIdx) {
            this.certificate = cert;
            this.timestamp = System.currentTimeMillis();
            this.libraryPath = libPath;
            this.slot = slotIdx;
        }

        /**
         * Example: an entry created at t=0 is valid up to t=299,999 ms and invalid from t=300,000
         * ms, because the comparison is strict.
         */
        boolean isValid() {
            return (System.currentTimeMillis() - timestamp) < SESSION_CACHE_VALIDITY_MS;
        }

        /**
         * The key joins library path, slot and the certificate's SHA-1 thumbprint, e.g. "<library
         * path>:1:<40 hex digits>". The same certificate seen through two slots or two libraries
         * therefore gets two entries.
         */
        String getCacheKey() {
            return libraryPath + ":" + slot + ":" + getCertificateThumbprint(certificate.getCertificate());
        }
    }

    /**
     * Error analysis result with explicit actions
     */
    private static class ErrorAnalysis {
        /**
         * Three outcomes exist. loadSignatureCertificateFromLibrary's switch handles all of them,
         * looping again on RETRY_PIN and throwing on the other two.
         */
        enum Action {
            RETRY_PIN,           // Show PIN dialog again - likely PIN issue
            FAIL_IMMEDIATELY,    // Stop trying - no token/hardware issue
            FAIL_WITH_CONTEXT    // Show contextual error and stop
        }

        /**
         * userMessage is null for RETRY_PIN. For both failure actions it is a localized,
         * ready-to-show string, and the caller treats those two actions the same way.
         */
        final Action action;
        final String userMessage;

        private ErrorAnalysis(Action action, String userMessage) {
            this.action = action;
            this.userMessage = userMessage;
        }

        static ErrorAnalysis retryPin() {
            return new ErrorAnalysis(Action.RETRY_PIN, null);
        }

        static ErrorAnalysis failImmediately(String message) {
            return new ErrorAnalysis(Action.FAIL_IMMEDIATELY, message);
        }

        static ErrorAnalysis failWithContext(String message) {
            return new ErrorAnalysis(Action.FAIL_WITH_CONTEXT, message);
        }
    }

    /**
     * Tries every driver in a fixed priority order with one PIN and returns the first certificate
     * any of them yields. A wrong-PIN error stops the whole pass at once rather than trying the
     * same PIN on the remaining drivers. Other errors are remembered, and the last one is thrown
     * only if no driver succeeded. Null therefore means every driver opened cleanly but held no
     * usable key.
     */
    private static BTSignatureCertificate attemptCertificateLoadAcrossAllLibraries(Map<String, String> drivers, char[] pin) throws Exception {
        // One-shot automatic pass: try every discovered library/slot with this PIN
        // Prefer SafeNet first, then OpenSC, then other drivers
        Exception lastError = null;

        // Create a copy of the entry set to sort
        List<Map.Entry<String, String>> ordered = new ArrayList<>(drivers.entrySet());
        
        // Sort using Comparator
        ordered.sort(new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> first, Map.Entry<String, String> second) {
                String an = first.getKey().toLowerCase(Locale.ROOT);
                String bn = second.getKey().toLowerCase(Locale.ROOT);
                // Lower score = earlier; SafeNet first (0), OpenSC next (1), others last (2)
                int aw = an.contains("safenet") ? 0 : (an.contains("opensc") ? 1 : 2);
                // Scores are 0 for names containing the top vendor keyword, 1 for names containing
                // "opensc" and 2 otherwise. For example, a key "PKCS#11 Driver (libx.so)" scores 2
                // and sorts after an OpenSC entry scoring 1.
                int bw = bn.contains("safenet") ? 0 : (bn.contains("opensc") ? 1 : 2);
                if (aw != bw) return Integer.compare(aw, bw);
                // Equal scores fall back to lowercase alphabetical order, so the pass order does
                // not depend on the map's iteration order.
                return an.compareTo(bn);
            }
        });

        // Sorting a copy leaves the caller's map untouched. getAvailableDrivers puts OpenSC names
        // first, and this comparator overrides that by placing the top vendor keyword ahead of
        // them.
        for (Map.Entry<String, String> e : ordered) {
            String friendly = e.getKey();
            String path = e.getValue();
            try {
                logInfo("Auto-trying driver: " + friendly + " (" + path + ")");
                BTSignatureCertificate cert = attemptCertificateLoad(path, friendly, pin);
                if (cert != null) {
                    return cert; // First successful return wins
                }
            } catch (Exception ex) {
                // isWrongPin matches PKCS#11 return-code names anywhere in the cause chain. Such
                // errors go straight to the caller, which clears a cached PIN and may prompt
                // again.
                if (isWrongPin(ex)) {
                    // Bubble up so caller can invalidate cached PIN and retry
                    throw ex;
                }
                // Only the most recent failure is kept; earlier ones appear only in the debug log.
                lastError = ex;
                logDebug("Auto-try failed for " + friendly + ": " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            }
        }

        // If nothing worked, surface the last error or null
        if (lastError != null) {
            // Even when a later driver returned null without error, an earlier failure is still
            // thrown here. In that mixed case callers get an exception rather than null.
            throw lastError;
        }
        return null;
    }

    /**
     * Constants naming the entries of LOCALIZED_TEXTS. Each value must equal a key put into the
     * language maps in the static block, otherwise lookups return the raw key string.
     */
    public static class LocalizationKeys {
        public static final String NO_TOKEN_SELECT_DRIVER = "no_token_select_driver";
        public static final String DRIVER_SELECTION = "driver_selection";
        public static final String NO_DRIVERS_INSTALL_OPENSC = "no_drivers_install_opensc";
        public static final String NO_PKCS11_SUPPORT = "no_pkcs11_support";
        public static final String ENTER_PIN_FOR = "enter_pin_for";
        public static final String PIN_REQUIRED = "pin_required";
        public static final String NO_CERTIFICATE_FOUND = "no_certificate_found";
        public static final String CERTIFICATE_ERROR = "certificate_error";
        public static final String INCORRECT_PIN = "incorrect_pin";
        public static final String PIN_ERROR = "pin_error";
        public static final String PIN_AUTH_REQUIRED = "pin_auth_required";
        public static final String AUTH_REQUIRED = "auth_required";
        public static final String ERROR_NO_TOKEN_FOUND = "error_no_token_found";
        public static final String ERROR_DRIVER_INCOMPATIBLE = "error_driver_incompatible";
        public static final String ERROR_NO_TOKEN_IN_READER = "error_no_token_in_reader";
        public static final String ERROR_TOKEN_NOT_RECOGNIZED = "error_token_not_recognized";
        public static final String ERROR_READER_NOT_FOUND = "error_reader_not_found";
        public static final String ERROR_ACCESS_FAILED = "error_access_failed";
        public static final String ERROR_CANNOT_ACCESS = "error_cannot_access";
        public static final String TOKEN_ACCESS_ERROR = "token_access_error";
        public static final String ERROR_TOKEN_OR_PIN_FINAL = "error_token_or_pin_final";
        public static final String ERROR_GENERIC_MULTIPLE_ATTEMPTS = "error_generic_multiple_attempts";
        public static final String INCORRECT_PIN_RETRY = "incorrect_pin_retry";
        public static final String ERROR_PIN_TOO_MANY_ATTEMPTS = "error_pin_too_many_attempts";
        public static final String ENTER_PIN_RETRY = "enter_pin_retry";
        public static final String PIN_RETRY_TITLE = "pin_retry_title";
        public static final String ENTER_PIN_SMART_CARD = "enter_pin_smart_card";
        public static final String SMART_CARD_DETECTION = "smart_card_detection";
    }

    /**
     * Get localized text for the default locale, falling back to English and then to the key itself
     */
    private static String getLocalizedText(String key) {
        // Example: a default locale of cs_CZ gives "cs" and the Czech map. fr_FR gives "fr", which
        // has no map, so the English one is used.
        String language = Locale.getDefault().getLanguage();
        Map<String, String> texts = LOCALIZED_TEXTS.getOrDefault(language, LOCALIZED_TEXTS.get("en"));
        // A key missing from the chosen map comes back unchanged, so the UI still shows something
        // and the missing entry is visible.
        return texts.getOrDefault(key, key);
    }

    /**
     * Utility method for parameterized messages
     */
    private static String getLocalizedText(String key, String... params) {
        // Replaces each {i} with params[i] by plain substitution. In English,
        // getLocalizedText("incorrect_pin_retry", "2") gives "Incorrect PIN. You have 2 attempts
        // remaining." Extra params with no placeholder are ignored, a placeholder without a param
        // stays literal, and a null param makes String.replace throw.
        String text = getLocalizedText(key);
        for (int i = 0; i < params.length; i++) {
            text = text.replace("{" + i + "}", params[i]);
        }
        return text;
    }

    /**
     * Get certificate thumbprint for cache key
     */
    private static String getCertificateThumbprint(X509Certificate cert) {
        // Returns the SHA-1 digest of the certificate's DER encoding as 40 lowercase hex digits,
        // or "unknown" if encoding or hashing fails. With that fallback, two unencodable
        // certificates from the same library and slot share one cache key.
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] certBytes = cert.getEncoded();
            byte[] hash = sha1.digest(certBytes);
            
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // 0xff & b widens the signed byte to 0..255, so negative bytes don't print as
                // ffffff.. sequences. A byte 0x0a yields "a", which is why a leading zero is added
                // to keep two digits per byte.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Get cached certificate if available and valid
     */
    public static BTSignatureCertificate getCachedCertificate() {
        // Purges expired entries, then returns the first remaining one. With several cached
        // certificates the choice follows HashMap iteration order, so callers cannot rely on which
        // one they get. The lock is the map itself, shared with cacheCertificate,
        // clearSessionCache and getCertificateWithFreshSession.
        synchronized (sessionCertificateCache) {
            // Clean expired entries
            sessionCertificateCache.entrySet().removeIf(entry -> !entry.getValue().isValid());
            
            // Return any valid certificate (for simplicity, return first valid one)
            for (CachedCertificate cached : sessionCertificateCache.values()) {
                // Re-checked after the purge because time passes during iteration; an entry that
                // expires in between is skipped, not returned.
                if (cached.isValid()) {
                    return cached.certificate;
                }
            }
        }
        return null;
    }

    /**
     * Cache certificate for session reuse
     */
    private static void cacheCertificate(BTSignatureCertificate cert, String libraryPath, int slot) {
        // A null certificate is ignored, so callers need not check. cert.getCertificate() must be
        // non-null, because the cache key needs its thumbprint.
        if (cert == null) return;
        
        synchronized (sessionCertificateCache) {
            CachedCertificate cached = new CachedCertificate(cert, libraryPath, slot);
            // The thumbprint is computed inside the lock. A key already present is overwritten,
            // which gives the entry a fresh timestamp.
            String key = cached.getCacheKey();
            sessionCertificateCache.put(key, cached);
            
            logDebug("Cached certificate: " + cert.getCertificate().getSubjectDN() + 
                     " (key: " + key + ")");
        }
    }

    /**
     * Clear session cache
     */
    public static void clearSessionCache() {
        // Drops every cached certificate but leaves their PKCS#11 providers registered and the PIN
        // cache intact. cleanupAllPKCS11Providers and clearCachedPin handle those.
        synchronized (sessionCertificateCache) {
            sessionCertificateCache.clear();
            logDebug("Session cache cleared");
        }
    }

    /**
     * Create a fresh PKCS#11 session for a specific certificate.
     * 
     * @param thumbprint The certificate thumbprint for verification
     * @return BTSignatureCertificate with a fresh session, or null if unable to reinitialize
     * @throws Exception if PKCS#11 errors occur
     */
    public static BTSignatureCertificate getCertificateWithFreshSession(String thumbprint) throws Exception {
        // Borrows a PIN, prompting if the cache is empty, and runs the all-drivers pass. When a
        // thumbprint is given, it accepts only a certificate whose SHA-1 thumbprint matches,
        // ignoring case. The PIN is cached or refreshed only after an accepted certificate loads.
        // A wrong PIN drawn from the cache clears the cache before the error propagates, and the
        // lease is closed on every path.
        Debug.println("getCertificateWithFreshSession: Starting fresh session creation");

        BorrowedPin pinLease = borrowSmartCardPin(true, 0, "getCertificateWithFreshSession");
        // A null lease means the user cancelled the dialog. There is no fallback beyond the cache
        // check borrowPin already made.
        if (pinLease == null) {
            return null; // no PIN available, treat as cancelled
        }

        try {
            // An empty driver map is reported as an exception rather than null, so callers can
            // tell "no drivers" apart from "cancelled".
            Map<String, String> drivers = getAvailableDrivers();
            if (drivers.isEmpty()) {
                Debug.println("getCertificateWithFreshSession: No drivers available");
                throw new Exception("No PKCS#11 drivers found");
            }

            Debug.println("getCertificateWithFreshSession: Attempting certificate load with fresh session");
            BTSignatureCertificate cert = attemptCertificateLoadAcrossAllLibraries(drivers, pinLease.pin());
            if (cert != null) {
                Debug.println("getCertificateWithFreshSession: Successfully created fresh session for certificate: " +
                        cert.getCertificate().getSubjectDN());

                // A null or empty thumbprint skips verification and returns whichever certificate
                // the priority order finds first.
                if (thumbprint != null && !thumbprint.isEmpty()) {
                    String certThumbprint = getCertificateThumbprint(cert.getCertificate());
                    if (!thumbprint.equalsIgnoreCase(certThumbprint)) {
                        Debug.println("getCertificateWithFreshSession: Certificate thumbprint mismatch. Expected: " +
                                thumbprint + ", Got: " + certThumbprint);
                        // attemptCertificateLoad already put the rejected certificate into the
                        // session cache. Removing entries by object identity and unregistering its
                        // provider keeps a later getCachedCertificate from handing it out.
                        synchronized (sessionCertificateCache) {
                            sessionCertificateCache.values().removeIf(cached -> cached.certificate == cert);
                        }
                        removeProviderIfExists(cert.getProviderName());
                        throw new Exception("Certificate thumbprint mismatch");
                    }
                    Debug.println("getCertificateWithFreshSession: Certificate thumbprint matches: " + certThumbprint);
                }

                // Reached only when a certificate loaded and, if requested, matched. A prompted
                // PIN is therefore cached only after the token accepted it.
                pinLease.markSuccess();
            } else {
                // Null here means every driver opened without error but no slot had a key entry
                // with an X.509 certificate. The lease then closes without caching a prompted PIN.
                Debug.println("getCertificateWithFreshSession: No certificate found with fresh session");
            }
            return cert;

        } catch (Exception e) {
            // Only cached PINs are cleared, and only on PIN-coded errors; a freshly prompted PIN
            // was never cached. Other errors, such as the thumbprint mismatch, leave the cache
            // intact.
            if (pinLease.isFromCache() && isWrongPin(e)) {
                invalidateCachedPin("getCertificateWithFreshSession: Cleared cached PIN after wrong PIN");
            }
            throw e;
        } finally {
            // Blanks the lease's array on success, failure and early return alike; markSuccess
            // above has already copied what it needs.
            pinLease.close();
        }
    }

    /**
     * Walks the whole cause chain, because a wrapping exception's own message need not name the
     * return code. Matching is case-sensitive on the code names: a cause message containing
     * CKR_PIN_INCORRECT qualifies, while "pin incorrect" does not. Locked and expired PIN codes
     * count too, so they also clear a cached PIN.
     */
    private static boolean isWrongPin(Throwable t) {
        for (Throwable cur = t; cur != null; cur = cur.getCause()) {
            String msg = cur.getMessage();
            // Exceptions without a message are skipped rather than counted as a miss, and the
            // search goes on to their cause.
            if (msg == null) continue;
            if (msg.contains("CKR_PIN_INCORRECT") ||
                msg.contains("CKR_PIN_LEN_RANGE") ||
                msg.contains("CKR_PIN_LOCKED") ||
                msg.contains("CKR_USER_PIN_LOCKED") ||
                msg.contains("CKR_PIN_INVALID") ||
                msg.contains("CKR_PIN_EXPIRED")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clear the cached PIN - useful when PIN changes or security concerns
     */
    public static void clearCachedPin() {
        // Blanks and drops the shared PIN and resets its timestamp. Leases already handed out keep
        // their own clones until they are closed.
        invalidateCachedPin("Cached PIN cleared");
    }

    /**
     * Remove an existing provider by name.
     */
    public static void removeProviderIfExists(String name) {
        // A null name is ignored, and any exception from the lookup or the removal is swallowed,
        // so callers can use this after a failure without further handling.
        if (name == null) return;
        try {
            Provider p = Security.getProvider(name);
            if (p != null) {
                Security.removeProvider(name);
                logDebug("Removed PKCS#11 provider: " + name);
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * SHA-1 hash of the content as a hex string
     */
    public static String getSha1Hash(byte[] content) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        // Hashes arbitrary bytes and hex-encodes them with the PDFBox Hex helper. Unlike
        // getCertificateThumbprint, it propagates NoSuchAlgorithmException instead of returning a
        // fallback.
        return Hex.getString(md.digest(content));
    }

    /**
     * Returns a valid certificate from the session cache if there is one. Otherwise it runs the
     * one-PIN pass over all discovered drivers; if that finds nothing, it offers a driver choice
     * and up to three PIN attempts on that library. Most errors end in a dialog and a null return.
     * A UserFriendlyException shows its own message. Other exceptions show a generic access error,
     * or the install dialog when no OpenSC driver path exists.
     */
    public static BTSignatureCertificate getCertificateOnTokenInternal() throws Exception {
        // Check cache first
        BTSignatureCertificate cached = getCachedCertificate();
        if (cached != null) {
            return cached;
        }

        logInfo("Starting Mac credential detection...");

        try {
            // Comprehensive automatic discovery: try all drivers and slots with a single PIN
            Map<String, String> drivers = getAvailableDrivers();
            // The one-PIN pass is skipped when no drivers exist. Control then falls through to the
            // OpenSC check, which shows the install dialog.
            if (!drivers.isEmpty()) {
                logInfo("Attempting comprehensive driver discovery: trying all discovered drivers and slots with one PIN");
                BorrowedPin pinLease = borrowSmartCardPin(true, 0, "getCertificateOnTokenInternal");
                // Cancelling the PIN prompt ends detection with null, and the driver chooser is
                // not offered.
                if (pinLease == null) {
                    return null;
                }
                try {
                    BTSignatureCertificate auto = attemptCertificateLoadAcrossAllLibraries(drivers, pinLease.pin());
                    // The lease is marked before returning, and the finally block closes it
                    // afterwards.
                    if (auto != null) {
                        pinLease.markSuccess();
                        return auto;
                    }
                } catch (Exception e) {
                    // A wrong PIN from the cache is cleared and the exception rethrown. It is not
                    // a UserFriendlyException, so the generic catch below shows the "cannot
                    // access" dialog and null is returned.
                    if (pinLease.isFromCache() && isWrongPin(e)) {
                        invalidateCachedPin("getCertificateOnTokenInternal: Cleared cached PIN after wrong PIN");
                    }
                    throw e;
                } finally {
                    pinLease.close();
                }
            }

            // Check if OpenSC is available before allowing token operations
            logInfo("No certificate found via comprehensive discovery. Checking for OpenSC driver...");
            // Rescans the disk rather than reusing drivers. The OpenSC test looks at lowercased
            // library paths, while the priority sort looked at display names.
            Map<String, String> availableDrivers = getAvailableDrivers();
            boolean hasOpenSC = availableDrivers.values().stream()
                    .anyMatch(path -> path.toLowerCase().contains("opensc"));

            logInfo("Checking for OpenSC driver. Available drivers: " + availableDrivers.size());
            logInfo("Has OpenSC driver: " + hasOpenSC);

            // With no OpenSC path present, the install dialog appears even when other vendor
            // drivers were found, and nothing more is tried.
            if (!hasOpenSC) {
                logInfo("No OpenSC driver found - showing installation dialog");
                showNoDriversDialog();
                return null;
            }

            // Found OpenSC, continue with normal flow
            if (!availableDrivers.isEmpty()) {
                logInfo("Found " + availableDrivers.size() + " available drivers (including OpenSC)");
                // A PIN prompted during the one-PIN pass was not cached, because nothing loaded,
                // so this path prompts again. A PIN that came from the cache is still cached and
                // is reused here.
                String selectedLibrary = selectDriver(availableDrivers);
                // A null selection means the chooser was cancelled. Execution then falls through
                // to the final return null without showing a dialog.
                if (selectedLibrary != null) {
                    return loadSignatureCertificateFromLibrary(selectedLibrary);
                }
            } else {
                showNoDriversDialog();
                return null;
            }
        } catch (UserFriendlyException e) {
            // The exception message is already localized, so it is shown verbatim.
            JOptionPane.showMessageDialog(null,
                    e.getMessage(),
                    getLocalizedText(LocalizationKeys.TOKEN_ACCESS_ERROR),
                    JOptionPane.ERROR_MESSAGE);
            logError("User-friendly error: " + e.getMessage());
        } catch (Exception e) {
            logError("Unexpected error in getCertificateOnToken: " + e.getClass().getSimpleName() + ": " + e.getMessage());

            // Double-check for OpenSC after exception
            try {
                // Repeats the OpenSC check, so a failure on a machine without OpenSC ends in
                // installation guidance rather than an access error.
                Map<String, String> availableDrivers = getAvailableDrivers();
                boolean hasOpenSC = availableDrivers.values().stream()
                        .anyMatch(path -> path.toLowerCase().contains("opensc"));

                logInfo("After exception - checking for OpenSC driver. Available drivers: " + availableDrivers.size());
                logInfo("Has OpenSC driver: " + hasOpenSC);

                if (!hasOpenSC) {
                    logInfo("No OpenSC driver found after exception - showing installation dialog");
                    showNoDriversDialog();
                    return null;
                }
            } catch (Exception ex) {
                logError("Failed to check for OpenSC after exception: " + ex.getMessage());
            }

            // Generic fallback for every other exception, including a wrong PIN from the one-PIN
            // pass.
            JOptionPane.showMessageDialog(null,
                    getLocalizedText(LocalizationKeys.ERROR_CANNOT_ACCESS, "token system"),
                    getLocalizedText(LocalizationKeys.TOKEN_ACCESS_ERROR),
                    JOptionPane.ERROR_MESSAGE);
        }

        return null;
    }

    /**
     * Public wrapper that never throws; returns null on any error/diagnostic failure.
     */
    public static BTSignatureCertificate getCertificateOnToken() {
        // Catches what getCertificateOnTokenInternal does not handle itself, such as exceptions
        // from the cache lookup or from dialogs shown inside its catch blocks. Only the message is
        // logged.
        try {
            return getCertificateOnTokenInternal();
        } catch (Exception e) {
            logError("Final safety net caught: " + e.getMessage());
            return null; // Always return null instead of throwing
        }
    }

    /**
     * Probe a PKCS#11 library to see if a token keystore can be opened.
     * We attempt each candidate slot in turn.
     * Returns true if any slot's keystore loads without a PIN.
     * Returns false if no slot could be opened.
     */
    private static boolean probeLibraryForPresentToken(String libraryPath) {
        // buildSlotsToTry(-1) has no detected slot, so slots 0 to 4 are probed in order. The probe
        // stops at the first slot whose keystore loads without a PIN.
        int[] slotsToTry = buildSlotsToTry(-1);

        for (int slotCandidate : slotsToTry) {
            File cfgFile = null;
            Provider pkcs11 = null;
            boolean addedProvider = false;

            try {
                // The provider name embeds only the slot number, so probing the same slot again
                // yields the same name. A provider already registered under that name is reused
                // instead of added, and the finally block then leaves it registered.
                String cfg =
                        "name=MacProbe_s" + slotCandidate + "\n" +
                                "library=" + libraryPath + "\n" +
                                "slot=" + slotCandidate + "\n";

                // SunPKCS11.configure reads its settings from a file path, so each slot gets a
                // temporary config file. deleteOnExit covers the case where the explicit delete in
                // finally does not happen.
                cfgFile = File.createTempFile("pkcs11probe", ".cfg");
                cfgFile.deleteOnExit();
                try (FileWriter w = new FileWriter(cfgFile)) {
                    w.write(cfg);
                }

                logDebug("Probing library " + libraryPath + " slot " + slotCandidate);
                logDebug("JVM info: " + System.getProperty("java.version") + " " + System.getProperty("os.arch"));
                logDebug("About to instantiate SunPKCS11 with config: " + cfgFile.getAbsolutePath());

                long startTime = System.currentTimeMillis();
                // configure on the platform's base SunPKCS11 provider returns a new provider bound
                // to this library and slot. It throws when the library or slot cannot be opened,
                // which the catch below treats as no token present.
                pkcs11 = Security.getProvider("SunPKCS11").configure(cfgFile.getAbsolutePath());

                long endTime = System.currentTimeMillis();
                logDebug("SunPKCS11 instantiation took " + (endTime - startTime) + "ms");

                // Reuse provider if it already exists
                Provider existing = Security.getProvider(pkcs11.getName());
                if (existing == null) {
                    Security.addProvider(pkcs11);
                    addedProvider = true;
                } else {
                    pkcs11 = existing; // reuse
                }

                KeyStore ks = KeyStore.getInstance("PKCS11", pkcs11);
                // load(null, null) opens the keystore without logging in. Success counts as a
                // present token even if the token holds no certificates.
                ks.load(null, null);

                // If that works without PIN, treat as success for this slot
                return true; // keystore loaded successfully

            } catch (Exception e) {
                // Any exception means NOT usable presence
                // Continue to next slot
            } finally {
                // cleanup provider and temp file for this slot
                try {
                    // Only providers this probe added are unregistered. The temp file is removed
                    // whether the probe succeeded or failed, including on the early return.
                    if (pkcs11 != null && addedProvider) {
                        Security.removeProvider(pkcs11.getName());
                        logDebug("Removed probed PKCS#11 provider: " + pkcs11.getName());
                    }
                } catch (Exception ignore) { }
                if (cfgFile != null && cfgFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    cfgFile.delete();
                }
            }
        } // end for each slot

        // no slot produced a usable token/cert presence
        return false;
    }
    /**
     * Returns discovered drivers as display name mapped to real path. Names containing "opensc" in
     * any case come first, and the rest follow in case-sensitive name order. The LinkedHashMap
     * keeps that order for selectDriver's list and the diagnostics output. For example, "PKCS#11
     * Driver (a.so)" and "X (OpenSC)" come out with the OpenSC entry first.
     */
    private static Map<String, String> getAvailableDrivers() {
        Map<String, String> drivers = new LinkedHashMap<>();

        // Add comprehensive driver discovery to find all available drivers
        Map<String, String> discoveredDrivers = discoverAllPKCS11DriversFast();

        // OpenSC drivers get priority, then other discovered drivers by name
        discoveredDrivers.entrySet().stream()
                .sorted((e1, e2) -> {
                    boolean e1OpenSC = e1.getKey().toLowerCase().contains("opensc");
                    boolean e2OpenSC = e2.getKey().toLowerCase().contains("opensc");
                    if (e1OpenSC && !e2OpenSC) return -1;
                    if (!e1OpenSC && e2OpenSC) return 1;
                    return e1.getKey().compareTo(e2.getKey());
                })
                .forEach(entry -> drivers.put(entry.getKey(), entry.getValue()));

        return drivers;
    }

    /**
     * PKCS#11 driver discovery over known directories using parallel processing.
     */
    private static Map<String, String> discoverAllPKCS11DriversFast() {
        // A concurrent map, because the search paths are handled by parallel stream tasks that
        // insert into it at the same time.
        Map<String, String> discoveredDrivers = new ConcurrentHashMap<>();

        // The directories overlap. /Library/, walked three levels deep, already reaches files in
        // its vendor subfolders, and /usr/local/lib/ covers its pkcs11 subfolder, so the same file
        // is often found twice. Entries store real paths and are added with putIfAbsent, so such
        // repeats add nothing.
        String[] searchPaths = {
                // Common system paths
                "/usr/local/lib/", "/opt/homebrew/lib/", "/usr/lib/", "/Library/",
                "/usr/local/lib/pkcs11/", "/opt/homebrew/lib/pkcs11/", "/usr/lib/pkcs11/",

                // Specific vendor paths that we know about
                "/Library/OpenSC/lib/", "/Library/bit4id/pkcs11/", "/usr/local/lib/ProIDPlus/"
        };

        logInfo("Searching " + searchPaths.length + " directories for PKCS#11 drivers...");

        // Process all search paths in parallel
        Arrays.stream(searchPaths)
                .parallel() // Enable parallel processing
                .forEach(searchPath -> {
                    try {
                        Path path = Paths.get(searchPath);
                        // A missing path or a non-directory is only logged at debug level, so a
                        // machine without a given vendor directory is not an error.
                        if (Files.exists(path) && Files.isDirectory(path)) {
                            searchDirectoryFast(path, discoveredDrivers);
                        } else {
                            logDebug("Directory not found: " + searchPath);
                        }
                    } catch (Exception e) {
                        logDebug("Error searching " + searchPath + ": " + e.getMessage());
                    }
                });

        logInfo("Driver discovery found " + discoveredDrivers.size() + " drivers total.");
        // The copy's order is whatever the concurrent map iterated in; getAvailableDrivers
        // re-sorts it.
        return new LinkedHashMap<>(discoveredDrivers);
    }

    /**
     * Fast directory search with optimized validation
     */
    private static void searchDirectoryFast(Path directory, Map<String, String> discoveredDrivers) {
        // Walks at most three directory levels below the given one. An unreadable subdirectory met
        // during the walk surfaces as an UncheckedIOException from the collect. That exception is
        // not an IOException, so the caller's catch logs it and this search path contributes no
        // drivers.
        try (Stream<Path> files = Files.walk(directory, 3)) {
            // Collect all matching files first to avoid streaming with custom exception handling
            List<Path> allFiles = files.parallel()
                    .filter(Files::isRegularFile)
                    .collect(Collectors.toList());

            // Process each file with exception handling
            allFiles.stream()
                    .filter(path -> isPKCS11DriverFile(path.getFileName().toString()))
                    .forEach(path -> {
                        try {
                            // Name filtering ran first, so only files whose name contains a driver
                            // keyword reach the size and extension check.
                            if (validateDriverFileFast(path.toFile())) {
                                // The display name is built from the path as found, while the
                                // stored path is the resolved real path. A symlink and its target
                                // therefore map to the same library.
                                String friendlyName = generateFriendlyName(path.getFileName().toString(), path.toString());
                                String driverPath = path.toRealPath().toString();
                                // Another library under a name already taken is kept under its name and path
                                String taken = discoveredDrivers.putIfAbsent(friendlyName, driverPath);
                                // When a different library already holds this display name, the
                                // newcomer is stored as "<name> - <real path>". Which of the two
                                // keeps the plain name depends on which parallel task inserts
                                // first.
                                if (taken != null && !taken.equals(driverPath)) {
                                    discoveredDrivers.putIfAbsent(friendlyName + " - " + driverPath, driverPath);
                                }
                            }
                        } catch (Exception e) {
                            // Ignore individual file validation errors
                        }
                    });
        } catch (IOException e) {
            // Directory might be inaccessible, skip
        }
    }

    /**
     * Fast driver file validation (without actually instantiating the provider)
     */
    private static boolean validateDriverFileFast(File file) {
        // Checks only file metadata and the extension. Nothing is loaded, so a file that passes
        // here can still fail later when SunPKCS11 opens it.
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            return false;
        }

        // Quick size check (PKCS#11 libraries are usually > 1KB and < 100MB)
        long fileSize = file.length();
        // Accepted sizes run from 1,024 bytes to 104,857,600 bytes (100 MiB) inclusive, so a
        // 1,023-byte file is rejected.
        if (fileSize < 1024 || fileSize > 100 * 1024 * 1024) {
            return false;
        }

        // Check file extension
        String fileName = file.getName().toLowerCase();
        // Tested on the lowercased name, so "LIB.DYLIB" passes, but a versioned name like
        // "libx.so.1" fails.
        if (!fileName.endsWith(".so") && !fileName.endsWith(".dylib") && !fileName.endsWith(".dll")) {
            return false;
        }

        return true;
    }

    /**
     * Check if a filename matches PKCS#11 driver patterns
     */
    private static boolean isPKCS11DriverFile(String fileName) {
        // A case-insensitive substring test on the bare file name. "opensc-pkcs11.so" matches on
        // both "pkcs11" and "opensc", while "libfoo.dylib" matches nothing and is never validated.
        String lower = fileName.toLowerCase();
        return lower.contains("pkcs11") ||
                lower.contains("bit4") ||
                lower.contains("proid") ||
                lower.contains("etpkcs11") ||
                lower.contains("opensc");
    }

    /**
     * Generate user-friendly name for discovered drivers
     */
    private static String generateFriendlyName(String fileName, String fullPath) {
        // Check for known vendor patterns in path
        if (fullPath.contains("bit4id")) return "TokenME EVO (Bit4id)";
        // These checks and the one above run in order, and the first hit wins. The path tests are
        // case-sensitive on directory names, and fileName is not lowercased, so "OPENSC.so" in an
        // unknown folder falls through to the generic name.
        if (fullPath.contains("ProIDPlus")) return "ProID+ v2";
        if (fullPath.contains("OpenSC") || fileName.contains("opensc")) return "eObčanka (OpenSC)";
        if (fullPath.contains("SafeNet") || fileName.contains("etpkcs11")) return "SafeNet eToken 5110CC";

        // Fallback to filename-based names
        if (fileName.contains("bit4")) return "Bit4id PKCS#11";
        if (fileName.contains("proid")) return "ProID+ PKCS#11";

        // The generic fallback keeps the file name in the label, e.g. "PKCS#11 Driver
        // (libfoo-pkcs11.dylib)", so two generic drivers with different file names still get
        // distinct keys.
        return "PKCS#11 Driver (" + fileName + ")";
    }

    /**
     * Get predefined drivers from the hardcoded library list that exist on disk
     */
    private static Map<String, String> getPredefinedDrivers() {
        // Only checks that each hard-coded path exists. Unlike discovered drivers, these get no
        // size or extension validation.
        Map<String, String> drivers = new LinkedHashMap<>();
        for (String[] libDef : PKCS11_LIBRARIES) {
            String friendlyName = libDef[0];
            String libraryPath = libDef[1];
            File libFile = new File(libraryPath);
            if (libFile.exists()) {
                // put on an existing key keeps the key's first insertion position but replaces its
                // path. Among several existing paths that share one name, the last one listed
                // wins.
                drivers.put(friendlyName, libraryPath);
                logDebug("Predefined driver: " + friendlyName + " at " + libraryPath);
            }
        }
        return drivers;
    }

    /**
     * Returns a library path, not a display name. Callers pass a non-empty map, because
     * driverNames[0] needs at least one entry. A single driver is returned without asking. With
     * several, the dialog lists names in map order with the first preselected, and cancel returns
     * null.
     */
    private static String selectDriver(Map<String, String> drivers) {
        if (drivers.size() == 1) {
            return drivers.values().iterator().next();
        }

        String[] driverNames = drivers.keySet().toArray(new String[0]);
        String selected = (String) JOptionPane.showInputDialog(
                null,
                getLocalizedText(LocalizationKeys.NO_TOKEN_SELECT_DRIVER),
                getLocalizedText(LocalizationKeys.DRIVER_SELECTION),
                JOptionPane.QUESTION_MESSAGE,
                null,
                driverNames,
                driverNames[0]
        );

        return selected != null ? drivers.get(selected) : null;
    }

    /**
     * Classify a certificate load failure and decide whether to ask for the PIN again or give up.
     */
    private static ErrorAnalysis analyzeError(Exception e, int attemptNumber, int maxAttempts, String friendlyName) {
        // Lowercases the message and the simple class name once, so every test below is a
        // case-insensitive substring check. A null message becomes empty and matches none of the
        // message patterns.
        String errorMsg = e.getMessage() != null ? e.getMessage().toLowerCase() : "";
        String exceptionType = e.getClass().getSimpleName().toLowerCase();

        logDebug("Analyzing error - Type: " + e.getClass().getSimpleName() + ", Message: " + e.getMessage());

        // Clear PIN errors
        if (errorMsg.contains("pin_incorrect") ||
                errorMsg.contains("ckr_pin_incorrect") ||
                errorMsg.contains("bad pin") ||
                errorMsg.contains("wrong pin") ||
                errorMsg.contains("incorrect pin") ||
                errorMsg.contains("authentication failed") ||
                errorMsg.contains("failed login") ||
                errorMsg.contains("login failed") ||
                (exceptionType.contains("ioexception") && errorMsg.equals("load failed"))) {
            // Tests run top to bottom and the first match decides, so a message naming both a
            // library and "login failed" is still a PIN retry. An IOException whose whole message
            // is "load failed" also counts as a PIN error.
            logDebug("Detected clear PIN error - retrying");
            return ErrorAnalysis.retryPin();
        }

        // Driver/library problems
        if (errorMsg.contains("library") && (errorMsg.contains("not found") || errorMsg.contains("cannot load"))) {
            // Library problems end the loop at once. The template gets the literal word "driver",
            // not the display name.
            logDebug("Detected library/driver error - failing immediately");
            return ErrorAnalysis.failImmediately(getLocalizedText(LocalizationKeys.ERROR_DRIVER_INCOMPATIBLE, "driver"));
        }

        if (errorMsg.contains("no such algorithm") || errorMsg.contains("provider not available")) {
            logDebug("Detected algorithm/provider error - failing immediately");
            return ErrorAnalysis.failImmediately(getLocalizedText(LocalizationKeys.ERROR_DRIVER_INCOMPATIBLE, "driver"));
        }

        // Reader hardware problems
        if (errorMsg.contains("device not found") || errorMsg.contains("reader not found") || errorMsg.contains("no readers")) {
            // A missing reader cannot be cured by another PIN, so no retry is offered.
            logDebug("Detected reader hardware error - failing immediately");
            return ErrorAnalysis.failImmediately(getLocalizedText(LocalizationKeys.ERROR_READER_NOT_FOUND));
        }

        // Example: a KeyStoreException saying "PKCS11 not found" lowercases to contain "pkcs11"
        // and is reported as no token in the reader for this driver's display name.
        if (errorMsg.contains("pkcs11 not found") ||
                (exceptionType.contains("keystoreexception") && errorMsg.contains("pkcs11"))) {
            logDebug("Detected SafeNet 'no token' error pattern (KeyStoreException: PKCS11 not found)");
            return ErrorAnalysis.failImmediately(getLocalizedText(LocalizationKeys.ERROR_NO_TOKEN_IN_READER, friendlyName));
        }

        // Reflective provider construction wraps the real cause
        if (exceptionType.contains("invocationtargetexception")) {
            // Reflection wraps the provider's own exception, so the decision rests on the cause. A
            // wrapper without a cause is read as an absent token.
            Throwable cause = e.getCause();
            if (cause == null) {
                logDebug("InvocationTargetException with null cause - treating as no token");
                return ErrorAnalysis.failImmediately(getLocalizedText(LocalizationKeys.ERROR_NO_TOKEN_IN_READER, friendlyName));
            }

            String causeMsg = cause.getMessage() != null ? cause.getMessage().toLowerCase() : "";
            String causeType = cause.getClass().getSimpleName().toLowerCase();
            logDebug("InvocationTargetException cause: " + cause.getClass().getSimpleName() + ": " + causeMsg);

            // A ProviderException whose message contains "initialization failed" ends the loop
            // with the no-token message.
            if (causeType.contains("providerexception") && causeMsg.contains("initialization failed")) {
                logDebug("Detected universal 'no token' pattern (ProviderException: initialization failed)");
                return ErrorAnalysis.failImmediately(getLocalizedText(LocalizationKeys.ERROR_NO_TOKEN_IN_READER, friendlyName));
            }

            // An empty cause message also counts as no token here.
            if (causeMsg.contains("ckr_token_not_present") ||
                    causeMsg.contains("no token") ||
                    (causeMsg.contains("slot") && causeMsg.contains("empty")) ||
                    causeMsg.isEmpty()) {
                logDebug("Detected legacy OpenSC 'no token' pattern");
                return ErrorAnalysis.failImmediately(getLocalizedText(LocalizationKeys.ERROR_NO_TOKEN_IN_READER, friendlyName));
            }

            // Any other cause mentioning pkcs11 gets one more PIN try and then becomes a no-token
            // failure. Causes matching none of these leave this block and reach the message checks
            // below.
            if (causeMsg.contains("pkcs11")) {
                logDebug("Detected ambiguous PKCS11 error");
                return handleAmbiguousNoTokenError(attemptNumber, "PKCS11 general");
            }
        }

        // Retried only when attemptNumber is 1, the first failure. From the second failure on it
        // becomes a "not recognized" error.
        if (errorMsg.contains("token not recognized") || errorMsg.contains("unknown token") || errorMsg.contains("no token")) {
            logDebug("Detected explicit 'token not recognized' error");
            if (attemptNumber == 1) {
                return ErrorAnalysis.retryPin();
            }
            return ErrorAnalysis.failImmediately(getLocalizedText(LocalizationKeys.ERROR_TOKEN_NOT_RECOGNIZED, "token"));
        }

        // Slot errors share the ambiguous handling: retry once, then report no token.
        if (errorMsg.contains("slot") && (errorMsg.contains("not found") || errorMsg.contains("invalid"))) {
            logDebug("Detected slot-related error");
            return handleAmbiguousNoTokenError(attemptNumber, "slot error");
        }

        // Login-required messages always ask for a retry; the caller's cap of three attempts still
        // ends them.
        if (errorMsg.contains("user_not_logged_in") || errorMsg.contains("not logged in") || errorMsg.contains("authentication required")) {
            logDebug("Detected authentication required - retrying PIN");
            return ErrorAnalysis.retryPin();
        }

        // Unknown pattern: give the PIN a couple of chances before giving up
        logWarning("Unknown error pattern - Exception: " + e.getClass().getSimpleName()
                + ", Message: '" + errorMsg + "', Attempt: " + attemptNumber);
        // attemptNumber is counted from 1 after each failure. An unknown error therefore retries
        // after the first and second failures and gives up on the third, which lines up with the
        // caller's cap of three.
        if (attemptNumber <= 2) {
            logDebug("Unknown error on attempt " + attemptNumber + " - assuming PIN issue");
            return ErrorAnalysis.retryPin();
        }

        logDebug("Unknown error on final attempt - giving up");
        return ErrorAnalysis.failWithContext(getLocalizedText(LocalizationKeys.ERROR_GENERIC_MULTIPLE_ATTEMPTS));
    }

    /**
     * An error that may mean either a wrong PIN or a missing token: retry once, then assume no token.
     */
    private static ErrorAnalysis handleAmbiguousNoTokenError(int attemptNumber, String errorType) {
        // Example: attemptNumber 1 returns RETRY_PIN, and attemptNumber 2 or more returns a
        // no-token failure naming "selected driver".
        logDebug("Handling ambiguous no-token error (type: " + errorType + ") on attempt " + attemptNumber);
        if (attemptNumber >= 2) {
            logDebug("Same error pattern " + attemptNumber + " times - assuming no token");
            return ErrorAnalysis.failImmediately(getLocalizedText(LocalizationKeys.ERROR_NO_TOKEN_FOUND, "selected driver"));
        }
        logDebug("First occurrence of error pattern - giving PIN another chance");
        return ErrorAnalysis.retryPin();
    }

    /**
     * Loads from one library chosen by the user, with up to three PIN attempts. Each round borrows
     * a PIN (cached if valid) and tries every slot. On failure, analyzeError decides between
     * retrying and stopping, and a cached PIN is dropped after a PIN-type failure so the next
     * round prompts. Returns null on cancel or when no slot yields a usable key; otherwise it
     * throws a UserFriendlyException carrying a localized message.
     */
    private static BTSignatureCertificate loadSignatureCertificateFromLibrary(String libraryPath) throws Exception {
        // Display names come only from the hard-coded table. A discovered path matches only when
        // identical to a listed path; otherwise messages use "Unknown Token".
        String friendlyName = Arrays.stream(PKCS11_LIBRARIES)
                .filter(def -> def[1].equals(libraryPath))
                .map(def -> def[0])
                .findFirst()
                .orElse("Unknown Token");

        // Validate that the library exists
        File libFile = new File(libraryPath);
        // A missing file is reported as an incompatible driver before any PIN is requested.
        if (!libFile.exists()) {
            String driverError = getLocalizedText(LocalizationKeys.ERROR_DRIVER_INCOMPATIBLE, friendlyName);
            throw new UserFriendlyException(driverError);
        }

        // Protected authentication path is not used
        boolean hasProtectedAuthPath = false;
        logInfo("Driver selected: " + friendlyName + " (" + libraryPath + ")");
        logInfo("Protected authentication path: " + (hasProtectedAuthPath ? "yes" : "no"));

        final int MAX_PIN_ATTEMPTS = 3;
        // pinAttempts counts failures: it is 0 before the first try and is incremented in the
        // catch, so analyzeError sees 1 for the first failure. With a wrong PIN every time, the
        // user is told 2 attempts remain after failure 1 and 1 after failure 2. Failure 3 shows
        // the too-many-attempts dialog and throws.
        int pinAttempts = 0;

        while (pinAttempts < MAX_PIN_ATTEMPTS) {
            // Use the cached PIN if valid, otherwise prompt
            logDebug("Showing PIN prompt for '" + friendlyName + "' (attempt " + (pinAttempts + 1) + "/" + MAX_PIN_ATTEMPTS + ")");
            // Passing pinAttempts as attemptNumber gives a plain first prompt and "Attempt 2" or
            // "Attempt 3" on later ones. With a valid cached PIN, no dialog appears at all.
            BorrowedPin pinLease = borrowPinWithFriendlyName(true, friendlyName, pinAttempts, "attemptCertificateLoad");
            if (pinLease == null) {
                return null; // User cancelled
            }
            try {
                BTSignatureCertificate result = attemptCertificateLoad(libraryPath, friendlyName, pinLease.pin());
                // A load that ends cleanly with nothing found is not retried, and the lease closes
                // without caching a prompted PIN.
                if (result == null) {
                    return null; // no usable certificate found
                }

                pinLease.markSuccess();
                return result;
            } catch (Exception e) {
                pinAttempts++;

                ErrorAnalysis analysis = analyzeError(e, pinAttempts, MAX_PIN_ATTEMPTS, friendlyName);

                // A cached PIN is dropped when the PKCS#11 code names a PIN problem or the
                // analysis chose a retry. Otherwise the next round would borrow the same cached
                // value again without prompting.
                if (pinLease.isFromCache() && (isWrongPin(e) || analysis.action == ErrorAnalysis.Action.RETRY_PIN)) {
                    invalidateCachedPin("attemptCertificateLoad: Cleared cached PIN after wrong PIN");
                }

                switch (analysis.action) {
                    case RETRY_PIN:
                        logWarning("Retrying PIN for " + friendlyName + " (attempt " + pinAttempts + "/" + MAX_PIN_ATTEMPTS + ")");
                        // On the third failure the error dialog is shown here, and the same
                        // message is then thrown as a UserFriendlyException.
                        if (pinAttempts >= MAX_PIN_ATTEMPTS) {
                            String finalMessage = getLocalizedText(LocalizationKeys.ERROR_PIN_TOO_MANY_ATTEMPTS, friendlyName, String.valueOf(MAX_PIN_ATTEMPTS));
                            JOptionPane.showMessageDialog(
                                    null,
                                    finalMessage,
                                    getLocalizedText(LocalizationKeys.PIN_ERROR),
                                    JOptionPane.ERROR_MESSAGE
                            );
                            throw new UserFriendlyException(finalMessage);
                        }
                        // Remaining attempts are 3 minus the failures so far: 2 after the first
                        // failure, 1 after the second.
                        String retryMessage = getLocalizedText(LocalizationKeys.INCORRECT_PIN_RETRY, String.valueOf(MAX_PIN_ATTEMPTS - pinAttempts));
                        JOptionPane.showMessageDialog(
                                null,
                                retryMessage,
                                getLocalizedText(LocalizationKeys.PIN_ERROR),
                                JOptionPane.WARNING_MESSAGE
                        );
                        // continue still runs the finally block, so this round's lease is closed
                        // before the next one is borrowed.
                        continue;

                    // Both failure actions carry a ready message and stop the loop; the finally
                    // block closes the lease as the exception leaves.
                    case FAIL_IMMEDIATELY:
                    case FAIL_WITH_CONTEXT:
                        throw new UserFriendlyException(analysis.userMessage);
                }
            } finally {
                pinLease.close();
            }
        }

        // Fallback for the loop condition ending the retries without a return or a throw.
        throw new UserFriendlyException(getLocalizedText(LocalizationKeys.ERROR_ACCESS_FAILED, friendlyName));
    }

    /**
     * Create PKCS#11 provider, enumerate keystore, extract signing cert+key
     */
    private static BTSignatureCertificate attemptCertificateLoad(String libraryPath,
                                                                 String friendlyName,
                                                                 char[] pin) throws Exception {
        // Opens the library once per candidate slot, 0 to 4, each through a new, uniquely named
        // SunPKCS11 provider. It returns the first key entry that has an X.509 certificate and a
        // retrievable private key, and that provider stays registered for later signing. Providers
        // for failed or empty slots are removed. Wrong-PIN errors are rethrown at once; other
        // errors move on to the next slot, and the last one is thrown if no slot produced a
        // certificate.
        int detectedSlot = 0; // Default slot for driver-based discovery
        // With detectedSlot 0 the list is [0, 1, 2, 3, 4]; the set removes the duplicate 0.
        int[] slotsToTry = buildSlotsToTry(detectedSlot);
        // Set only just before the successful return, so that slot's finally block leaves
        // registered the provider the returned certificate depends on.
        boolean successForThisSlot = false;
        Exception lastError = null;

        for (int slotCandidate : slotsToTry) {
            File cfgFile = null;
            Provider pkcs11 = null;
            try {
                // Create unique provider name for each slot to avoid conflicts
                String unique = "MacCredentialManager_s" + slotCandidate + "_" + System.nanoTime();
                // System.nanoTime makes each provider name distinct across calls, so a new
                // provider is built rather than an earlier one for the same slot being reused.
                String cfg =
                        "name=" + unique + "\n" +
                                "library=" + libraryPath + "\n" +
                                "slot=" + slotCandidate + "\n";
                cfgFile = File.createTempFile("pkcs11", ".cfg");
                cfgFile.deleteOnExit();
                try (FileWriter w = new FileWriter(cfgFile)) {
                    w.write(cfg);
                }
                
                // If the library or slot cannot be opened, this throws and is handled below as a
                // non-PIN error for this slot.
                pkcs11 = Security.getProvider("SunPKCS11").configure(cfgFile.getAbsolutePath());

                // Reuse existing provider if already registered to avoid 'already registered' errors
                Provider existingProvider = Security.getProvider(pkcs11.getName());
                if (existingProvider == null) {
                    Security.addProvider(pkcs11);
                    logInfo("Registered PKCS#11 provider: " + pkcs11.getName());
                } else {
                    logInfo("PKCS#11 provider already exists: " + pkcs11.getName());
                    pkcs11 = existingProvider;
                }

                // IMPORTANT ORDER:
                // 1) Open keystore using PasswordProtection with the supplied PIN
                KeyStore.Builder ksb = KeyStore.Builder.newInstance("PKCS11", pkcs11,
                        new KeyStore.PasswordProtection(pin != null ? pin.clone() : null));
                // The Builder logs in with the supplied PIN while producing the keystore, so a
                // rejected PIN fails here, before any alias is read.
                KeyStore ks = ksb.getKeyStore();

                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    // Only key entries count; certificate-only entries are skipped.
                    if (!ks.isKeyEntry(alias)) continue;

                    Certificate cert = ks.getCertificate(alias);
                    if (!(cert instanceof X509Certificate)) {
                        continue;
                    }
                    X509Certificate x509 = (X509Certificate) cert;

                    logDebug("Attempting getKey for alias '" + alias + "' using Builder-supplied PIN");
                    // 2) Extract private key AFTER keystore is loaded (no duplicate PIN prompt)
                    PrivateKey key = (PrivateKey) ks.getKey(alias, null);
                    // getKey gets a null password because the keystore is already logged in. A
                    // null key moves on to the next alias.
                    if (key == null) continue;

                    Certificate[] chain = ks.getCertificateChain(alias);
                    // Without a stored chain, the chain is just the end-entity certificate.
                    X509Certificate[] certChain = (chain != null)
                            ? Arrays.copyOf(chain, chain.length, X509Certificate[].class)
                            : new X509Certificate[]{x509};

                    logInfo("Certificate found for " + friendlyName + ": " + x509.getSubjectDN());
                    // Failures of setProviderName or setKeyAlias are ignored; the certificate is
                    // still cached and returned.
                    BTSignatureCertificate result = new BTSignatureCertificate(x509, key, certChain);
                    // Store provider name and alias on the result
                    if (pkcs11 != null) {
                        try { result.setProviderName(pkcs11.getName()); } catch (Exception ignore) {}
                    }
                    try { result.setKeyAlias(alias); } catch (Exception ignore) {}

                    // Cache the certificate for this library/slot
                    cacheCertificate(result, libraryPath, slotCandidate);

                    // Keep the provider registered for this slot
                    successForThisSlot = true;
                    // Returning from inside the loop still runs finally, which deletes the config
                    // file but leaves the provider registered.
                    return result;
                }

                logDebug("No signing certificates found on slot " + slotCandidate + ", trying next slot if any");

            } catch (Exception e) {
                // A wrong-PIN error skips the remaining slots, and the finally block still
                // unregisters this slot's provider.
                if (isWrongPin(e)) {
                    // Fail fast on genuine wrong-PIN so the caller can prompt again
                    throw e;
                }
                lastError = e;
                logError("Certificate load attempt failed on slot " + slotCandidate + " for " + friendlyName + ": " +
                        e.getClass().getSimpleName() + ": " + e.getMessage());
                if (e.getCause() != null) {
                    logDebug("Caused by: " + e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage());
                }
            } finally {
                // Cleanup (only remove provider if we didn't succeed on this slot)
                try {
                    // Unregisters providers of failed or empty slots, so they do not pile up in
                    // the Security provider list across attempts.
                    if (pkcs11 != null && !successForThisSlot) {
                        Security.removeProvider(pkcs11.getName());
                        logDebug("Removed failed PKCS#11 provider: " + pkcs11.getName());
                    }
                } catch (Exception ignore) {}
                if (cfgFile != null && cfgFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    cfgFile.delete();
                }
            }
         }

        // If we get here, all attempted slots failed or no usable cert was found.
        if (lastError != null) {
            // An error from any slot is thrown even if later slots were merely empty. Null comes
            // back only when every slot opened cleanly with no usable key.
            throw lastError; // non-PIN errors bubble up to higher-level error analysis
        }
        return null; // No certificates found on any slot for this token
    }


    /**
     * Its message is meant to be shown as-is: getCertificateOnTokenInternal puts it in an error
     * dialog, while other exceptions get a generic text.
     */
    public static class UserFriendlyException extends Exception {
        public UserFriendlyException(String userMessage) {
            super(userMessage);
        }
    }

    /**
     * Read an InputStream fully as a UTF-8 string.
     */
    private static String readStream(InputStream stream) throws IOException {
        // Every line, including the last, gets a trailing newline, so callers trim when they want
        // a single-line value. Closing the reader also closes the stream.
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
        }
        return output.toString();
    }

    /**
     * Build an ordered unique array of slots to try.
     * Priority: detected slot, then common fallbacks (0,1,2,3,4).
     * A negative detectedSlot means "unknown" and is skipped.
     */
    private static int[] buildSlotsToTry(int detectedSlot) {
        // LinkedHashSet keeps first-insertion order and drops repeats. Detected slot 3 gives [3,
        // 0, 1, 2, 4], and -1 gives [0, 1, 2, 3, 4].
        LinkedHashSet<Integer> ordered = new LinkedHashSet<>();

        // Only add detected slot if valid (>=0)
        if (detectedSlot >= 0) {
            ordered.add(detectedSlot);
        }

        // Common small slot numbers many tokens use
        ordered.add(0);
        ordered.add(1);
        for (int i = 2; i <= 4; i++) {
            ordered.add(i);
        }

        // Unboxes the set into a plain array for the callers' for-each loops.
        int[] result = new int[ordered.size()];
        int idx = 0;
        for (Integer s : ordered) {
            result[idx++] = s;
        }

        return result;
    }

    /**
     * Diagnose environment: report OS and JVM arch, discovered drivers and their file type.
     */
    public static void logEnvironmentDiagnostics() {
        // Only writes to the log: nothing is returned and no provider is created. For each driver,
        // the output of the system file command is logged at debug level, showing the library's
        // architecture next to the JVM's os.arch.
        logInfo("=== PKCS#11 Environment Diagnostics ===");

        // OS and JVM arch
        logInfo("OS: " + System.getProperty("os.name") + " "
                + System.getProperty("os.version")
                + ", JVM arch: " + System.getProperty("os.arch"));

        // pkcs11-tool not available on macOS
        logInfo("pkcs11-tool: not available (using comprehensive driver discovery)");

        // Driver architecture + library list
        Map<String, String> drivers = getAvailableDrivers();
        if (drivers.isEmpty()) {
            logInfo("No known PKCS#11 drivers found on disk.");
            return;
        }
        for (Map.Entry<String, String> e : drivers.entrySet()) {
            String name = e.getKey();
            String path = e.getValue();
            logInfo("Driver: " + name + " → " + path);

            // Check architecture with `file`
            try {
                File fileCmd = new File("/usr/bin/file");
                if (fileCmd.exists()) {
                    ProcessBuilder pb = new ProcessBuilder("/usr/bin/file", path);
                    Process proc = pb.start();
                    // Waits at most four seconds without checking the result. Reading stdout
                    // afterwards blocks until the command closes its output.
                    proc.waitFor(4, TimeUnit.SECONDS);
                    String desc = readStream(proc.getInputStream()).trim();
                    logDebug("  Arch: " + desc);
                }
            } catch (Exception ex) {
                logDebug("  Arch detection failed: " + ex.getMessage());
            }
        }

        logInfo("=== End Diagnostics ===");
     }

    // Show a PIN dialog; returns the entered PIN or null if cancelled
    private static char[] promptForPin(String friendlyName, int attemptNumber) {
        // Builds a label and password field inside a modal confirm dialog. The typed characters
        // are returned only on OK; Cancel or closing the window returns null, which borrowPin
        // treats as cancellation. The caller owns the returned array, and BorrowedPin.close later
        // blanks it.
        JPanel panel = new JPanel(new BorderLayout(5, 5));

        String labelText;
        // attemptNumber 0 gives the plain request. attemptNumber 1 gives "Enter PIN (Attempt 2):",
        // because the label shows attemptNumber + 1.
        if (attemptNumber == 0) {
            labelText = getLocalizedText(LocalizationKeys.ENTER_PIN_FOR);
        } else {
            labelText = getLocalizedText(LocalizationKeys.ENTER_PIN_RETRY, String.valueOf(attemptNumber + 1));
        }

        JLabel label = new JLabel(labelText);
        JPasswordField passwordField = new JPasswordField(20);

        panel.add(label, BorderLayout.NORTH);
        panel.add(passwordField, BorderLayout.CENTER);

        // Request focus when dialog appears
        passwordField.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent event) {
                // Focus is requested only once the field is attached, and through invokeLater, so
                // it runs after the option pane has set up its own focus and the cursor lands in
                // the password field.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        passwordField.requestFocusInWindow();
                    }
                });
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
                // No action needed
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
                // No action needed
            }
        });

        String title;
        if (attemptNumber == 0) {
            // The prompt text doubles as a marker. borrowSmartCardPin passes the localized
            // smart-card request as friendlyName, which selects the detection title; a driver
            // display name selects the generic PIN title.
            if (friendlyName.equals(getLocalizedText(LocalizationKeys.ENTER_PIN_SMART_CARD))) {
                title = getLocalizedText(LocalizationKeys.SMART_CARD_DETECTION);
            } else {
                title = getLocalizedText(LocalizationKeys.PIN_REQUIRED);
            }
        } else {
            title = getLocalizedText(LocalizationKeys.PIN_RETRY_TITLE);
        }

        int result = JOptionPane.showConfirmDialog(
                null,
                panel,
                title,
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE
        );

        // getPassword returns a char array rather than a String, so the PIN can be wiped later.
        return result == JOptionPane.OK_OPTION ? passwordField.getPassword() : null;
    }

    /**
     * System requirements checker
     */
    public static class SystemRequirements {
        /**
         * Public mutable fields whose defaults mean "not checked"; checkSystemRequirements
         * overwrites all six.
         */
        public String architecture = "unknown";
        public boolean hasJavaSupport = false;
        public int availableDrivers = 0;
        public boolean canWork = false;
        public String recommendation = "";
        public String status = "UNKNOWN";

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("=== Mac Credential Manager System Check ===\n");
            sb.append("Architecture: ").append(architecture).append("\n");
            sb.append("Status: ").append(status).append("\n\n");

            // The pkcs11-tool line is fixed text and reflects no check.
            sb.append("System pkcs11-tool: ").append("❌ Not available (using comprehensive discovery)").append("\n");
            sb.append("Java PKCS#11: ").append(hasJavaSupport ? "✅ Available" : "❌ Not available").append("\n");
            sb.append("Available drivers: ").append(availableDrivers).append("\n\n");

            sb.append("Can work: ").append(canWork ? "✅ Yes" : "❌ No").append("\n");
            sb.append("Recommendation: ").append(recommendation).append("\n");

            return sb.toString();
        }
    }

    /**
     * Fills a SystemRequirements from os.arch, the presence of the SunPKCS11 class and the number
     * of discovered drivers. Java support plus drivers gives GOOD, and Java support alone gives
     * LIMITED. No Java support gives NONE even when drivers exist. canWork is true only in the
     * GOOD case.
     */
    public static SystemRequirements checkSystemRequirements() {
        SystemRequirements req = new SystemRequirements();

        // Architecture check
        String arch = System.getProperty("os.arch").toLowerCase();
        // "aarch64" maps to arm64 and "amd64" to x64; anything else, such as "x86", stays unknown.
        if (arch.contains("aarch64") || arch.contains("arm64")) {
            req.architecture = "arm64";
        } else if (arch.contains("x86_64") || arch.contains("amd64")) {
            req.architecture = "x64";
        } else {
            req.architecture = "unknown";
        }

        // Java support check
        try {
            // Only loads the class by name; no provider is configured and no library is opened.
            Class.forName("sun.security.pkcs11.SunPKCS11");
            req.hasJavaSupport = true;
        } catch (ClassNotFoundException e) {
            req.hasJavaSupport = false;
        }

        // Driver availability
        req.availableDrivers = getAvailableDrivers().size();

        // Determine capability
        req.canWork = req.hasJavaSupport && (req.availableDrivers > 0);

        if (req.hasJavaSupport && req.availableDrivers > 0) {
            req.recommendation = "Good setup - Java support + " + req.availableDrivers + " drivers available";
            req.status = "GOOD";
        } else if (req.hasJavaSupport) {
            req.recommendation = "Limited - Java support only. Install drivers and OpenSC: brew install opensc";
            req.status = "LIMITED";
        } else {
            req.recommendation = "No PKCS#11 support found";
            req.status = "NONE";
        }

        return req;
    }

    /**
     * Clean up all PKCS#11 providers - call this on application shutdown or when done
     */
    public static void cleanupAllPKCS11Providers() {
        // Removes every registered provider whose name starts with SunPKCS11. Configured instances
        // are named "SunPKCS11-" plus their config name, so both probe and signing providers
        // match. Collecting first and removing afterwards keeps the scan separate from the
        // removals.
        List<Provider> providersToRemove = new ArrayList<>();

        for (Provider provider : Security.getProviders()) {
            String name = provider.getName();
            if (name != null && name.startsWith("SunPKCS11")) {
                providersToRemove.add(provider);
            }
        }

        for (Provider provider : providersToRemove) {
            Security.removeProvider(provider.getName());
            logDebug("Removed PKCS#11 provider: " + provider.getName());
        }

        if (!providersToRemove.isEmpty()) {
            logInfo("Cleaned up " + providersToRemove.size() + " PKCS#11 providers");
        }
    }

    /**
     * Simple logging methods
     */
    private static void logInfo(String message) {
        // Info messages go to the Debug sink and to standard output. Warnings go only to standard
        // output, errors only to standard error, and debug messages only to Debug.
        Debug.info(message);
        System.out.println("[INFO] " + message);
    }

    private static void logWarning(String message) {
        System.out.println("[WARNING] " + message);
    }

    private static void logError(String message) {
        System.err.println("[ERROR] " + message);
    }

    private static void logDebug(String message) {
        Debug.debug("[DEBUG] " + message);
    }

    /**
     * Shows a modal dialog explaining how to install a PKCS#11 driver, with clickable download links.
     */
    private static void showNoDriversDialog() {
        // A modal dialog with no owner: setVisible(true) at the end blocks the calling thread
        // until the dialog is closed. Callers therefore return null only after the user dismisses
        // it.
        JDialog dialog = new JDialog((java.awt.Frame) null, getLocalizedText(LocalizationKeys.NO_PKCS11_SUPPORT), true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setSize(600, 500);
        dialog.setLocationRelativeTo(null);

        // Create main panel with padding
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        // Create HTML editor pane with clickable links
        JEditorPane editorPane = new JEditorPane();
        editorPane.setContentType("text/html");
        editorPane.setEditable(false);
        editorPane.setBackground(mainPanel.getBackground());

        String htmlContent = buildNoDriversHtmlContent();
        editorPane.setText(htmlContent);

        // Add hyperlink listener to handle link clicks
        editorPane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only activation, a click, is handled; hover enter and exit events are ignored.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    String url = e.getURL().toString();
                    try {
                        // Opens the link in the default browser. If the desktop cannot browse, the
                        // URL goes to the clipboard and a message shows it.
                        java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
                    } catch (Exception ex) {
                        // Fallback: copy to clipboard and show alternative
                        try {
                            java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                                    .setContents(new java.awt.datatransfer.StringSelection(url), null);
                            JOptionPane.showMessageDialog(dialog,
                                    "URL copied to clipboard: " + url,
                                    "Link", JOptionPane.INFORMATION_MESSAGE);
                        } catch (Exception ex2) {
                            logError("Failed to open URL or copy to clipboard: " + ex2.getMessage());
                        }
                    }
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(editorPane);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        mainPanel.add(scrollPane, BorderLayout.CENTER);

        // Button panel
        JPanel buttonPanel = new JPanel(new java.awt.FlowLayout());
        JButton closeButton = new JButton("Close");
        // Disposing the dialog ends the modal wait in setVisible.
        closeButton.addActionListener(e -> dialog.dispose());
        buttonPanel.add(closeButton);

        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        dialog.add(mainPanel);
        dialog.setVisible(true);
    }

    /**
     * Build HTML content for the no drivers dialog with clickable links
     */
    private static String buildNoDriversHtmlContent() {
        // Picks the heading and OpenSC steps by the default locale's language, using English for
        // anything other than cs and de. The vendor driver list after the switch is shared by all
        // languages, and each branch ends with the heading that introduces it.
        StringBuilder html = new StringBuilder();
        html.append("<html><body style='font-family: Arial, Helvetica, sans-serif;'>");

        // Get current language
        String language = Locale.getDefault().getLanguage();

        switch (language) {
            case "cs":
                // Czech content
                html.append("<h2>Chybí ovladač čipové karty</h2>");
                html.append("<p>Nainstalujte ovladač pro použití podpisu.</p>");

                html.append("<h3>🚀 Doporučeno: OpenSC (univerzální ovladač)</h3>");
                html.append("<ul>");
                html.append("<li>Stáhněte <a href='https://github.com/OpenSC/OpenSC/releases'>instalační .dmg soubor OpenSC</a> (funguje s mnoha různými kartami a tokeny)</li>");
                html.append("<li>Otevřete .dmg soubor a spusťte obsažený .pkg balíček přes <strong>Otevřít</strong> (nutné kvůli podpisu)</li>");
                html.append("<li>Řiďte se pokyny instalačního průvodce a po instalaci restartujte aplikaci</li>");
                html.append("</ul>");

                html.append("<h3>🔧 Výrobcovské ovladače</h3>");
                break;

            case "de":
                // German content
                html.append("<h2>Smartcard-Treiber erforderlich</h2>");
                html.append("<p>Bitte installieren Sie einen Treiber für die Nutzung.</p>");

                html.append("<h3>🚀 Empfohlen: OpenSC (universeller Treiber)</h3>");
                html.append("<ul>");
                html.append("<li>Laden Sie die <a href='https://github.com/OpenSC/OpenSC/releases'>OpenSC .dmg-Datei</a> herunter (funktioniert mit vielen Karten und Token)</li>");
                html.append("<li>Öffnen Sie die .dmg-Datei und starten Sie das enthaltene .pkg über <strong>Öffnen</strong> (wegen Signatur erforderlich)</li>");
                html.append("<li>Befolgen Sie den Installationsassistenten und starten Sie die Anwendung nach der Installation neu</li>");
                html.append("</ul>");

                html.append("<h3>🔧 Herstellertreiber</h3>");
                break;

            default:
                // English content (default)
                html.append("<h2>Smart Card Driver Required</h2>");
                html.append("<p>Please install a driver to enable smart card signing.</p>");

                html.append("<h3>🚀 Recommended: OpenSC (universal driver)</h3>");
                html.append("<ul>");
                html.append("<li>Download the <a href='https://github.com/OpenSC/OpenSC/releases'>OpenSC .dmg installer</a> (works with many smart cards and tokens)</li>");
                html.append("<li>Open the .dmg file and run the included .pkg package via <strong>Open</strong> (required due to signature)</li>");
                html.append("<li>Follow the setup wizard and restart the application after installation</li>");
                html.append("</ul>");

                html.append("<h3>🔧 Vendor Drivers</h3>");
                break;
        }

        // Vendor entries are the same for every language and appear under the heading written by
        // the branch above.
        html.append("<ul>");
        html.append("<li><strong>SafeNet eToken 5110 CC</strong> – <a href='https://www.ckait.cz/etoken-5110-cc'>ČKAIT</a> | <a href='https://www.postsignum.cz/etoken_5110_cc.html'>PostSignum</a></li>");
        html.append("<li><strong>TokenME EVO</strong> – <a href='https://www.ckait.cz/tokenme'>ČKAIT</a> | <a href='https://www.postsignum.cz/token_me.html'>PostSignum</a></li>");
        html.append("<li><strong>ProID+Q v2</strong> – <a href='https://www.ckait.cz/proidq-v2'>ČKAIT</a> | <a href='https://proid.cz/ke-stazeni/'>ProID</a></li>");
        html.append("</ul>");

        html.append("</body></html>");
        return html.toString();
    }

    /**
     * Main method with localization testing
     */
    public static void main(String[] args) {
        // A console check run. It prints the locale and sample texts, checks requirements,
        // attempts detection, prints certificate details and lists providers. It returns early
        // when the requirements check fails, but the finally block still reports and removes
        // PKCS#11 providers.
        try {
            System.out.println("=== Mac Credential Manager - Improved Version ===");
            System.out.println("Current locale: " + Locale.getDefault());
            System.out.println("Language: " + Locale.getDefault().getLanguage());

            // Localization test for the current locale
            System.out.println("\n=== Localization Test ===");
            System.out.println("PIN Required (current locale): " + getLocalizedText(LocalizationKeys.PIN_REQUIRED));
            System.out.println("Error message example: " + getLocalizedText(LocalizationKeys.ERROR_NO_TOKEN_FOUND, "TokenME EVO"));

            System.out.println("\n=== System Requirements Check ===");
            SystemRequirements req = checkSystemRequirements();
            System.out.println(req.toString());

            if (!req.canWork) {
                System.out.println("⚠️ Cannot proceed - no PKCS#11 support available");
                System.out.println("Install OpenSC: brew install opensc");
                return;
            }

            System.out.println("✅ Testing credential detection...\n");

            // Test credential detection
            BTSignatureCertificate cert = getCertificateOnToken();

            if (cert != null) {
                System.out.println("\n🎉 Certificate and private key found successfully!");
                X509Certificate x509 = cert.getCertificate();
                PrivateKey key = cert.getPrivateKey();

                System.out.println("Subject:      " + x509.getSubjectDN());
                System.out.println("Issuer:       " + x509.getIssuerDN());
                System.out.println("Valid until:  " + x509.getNotAfter());
                System.out.println("Has private key: " + (key != null));
                System.out.println("Private key class: " + (key != null ? key.getClass().getName() : "null"));
                System.out.println("Certificate chain length: " + (cert.getCertificateChain() != null ? cert.getCertificateChain().length : 0));

                // Check provider status
                System.out.println("\n=== Provider Check ===");
                // Lists providers whose names contain PKCS11, which includes the provider the
                // found certificate keeps registered.
                Provider[] providers = Security.getProviders();
                for (Provider provider : providers) {
                    if (provider.getName().contains("PKCS11")) {
                        System.out.println("PKCS#11 Provider found: " + provider.getName());
                        System.out.println("  Info: " + provider.getInfo());
                    }
                }

            } else {
                System.out.println("\nℹ️ No certificate obtained");
                System.out.println("This is normal if no smart card is inserted or user cancelled");
            }

            // Test localization keys
            System.out.println("\n=== Testing Localization Keys ===");
            System.out.println("Available languages: " + LOCALIZED_TEXTS.keySet());
            String[] testKeys = {
                    LocalizationKeys.DRIVER_SELECTION,
                    LocalizationKeys.PIN_REQUIRED,
                    LocalizationKeys.ERROR_NO_TOKEN_FOUND,
                    LocalizationKeys.ERROR_DRIVER_INCOMPATIBLE
            };

            // Each key gets "TestToken" as {0}; keys without a placeholder print unchanged.
            for (String key : testKeys) {
                System.out.println(key + ": " + getLocalizedText(key, "TestToken"));
            }

        } catch (Exception e) {
            System.err.println("❌ Fatal error: " + e.getMessage());
            e.printStackTrace();

            // Show localized error
            System.out.println("\n=== Error Localization Test ===");
            System.out.println("Localized error would be: " + getLocalizedText(LocalizationKeys.ERROR_ACCESS_FAILED, "TestToken"));

        } finally {
            // Report PKCS#11 providers before and after cleanup
            System.out.println("\n=== Cleanup Test ===");
            // Counts providers before and after cleanup. Cleanup removes names starting with
            // SunPKCS11, so the second count shows any left under other names containing PKCS11.
            System.out.println("PKCS#11 providers before cleanup: " +
                    Arrays.stream(Security.getProviders())
                            .map(Provider::getName)
                            .filter(name -> name.contains("PKCS11"))
                            .count());
            cleanupAllPKCS11Providers();
            System.out.println("PKCS#11 providers after cleanup: " +
                    Arrays.stream(Security.getProviders())
                            .map(Provider::getName)
                            .filter(name -> name.contains("PKCS11"))
                            .count());
        }
    }

    /**
     * Test method for localization
     */
    public static void testLocalization() {
        // Reads each language map directly instead of through getLocalizedText, so it prints every
        // translation whatever the default locale. All three maps contain the test key, so get
        // does not return null here.
        System.out.println("=== Localization Test for All Languages ===");

        String[] languages = {"en", "cs", "de"};
        String testKey = LocalizationKeys.ERROR_NO_TOKEN_FOUND;
        String testParam = "TokenME EVO";

        for (String lang : languages) {
            Map<String, String> texts = LOCALIZED_TEXTS.get(lang);
            String message = texts.get(testKey).replace("{0}", testParam);
            System.out.println(lang.toUpperCase() + ": " + message);
        }

        System.out.println("\n=== Testing Missing Key Handling ===");
        String missingKey = "non_existent_key";
        // Goes through getLocalizedText, so the missing key comes back as itself.
        System.out.println("Missing key result: " + getLocalizedText(missingKey));
        System.out.println("This should return the key itself for debugging: " + missingKey);
    }
 }
