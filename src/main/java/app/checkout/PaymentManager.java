/*
 * Keeps a member's payment password token, a stored hmgvv value and a saved card list in the
 * default shared preferences, reached through the static app that init must set first. A password
 * token is the Base64 of an MD5 hex digest followed by an 8-hex-digit salt, and extractSalt reads
 * that salt back. Card numbers are AES-encrypted with a key that MemberKeys.hashToKey derives from
 * the member's hmgvv, the stored token and that salt. Loading cards therefore depends on the token
 * that was stored when they were encrypted, which is why savePayPassword re-encrypts cards when
 * the token changes.
 */
package app.checkout;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.teltatro.alley.AlleyApplication;
import com.teltatro.alley.data.CreditCard;

import exceptions.ApiException;
import exceptions.CardLoadException;
import util.AppUtils;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentManager {
    /**
     * Set by init. Most methods pass it to the preference helpers or read the member from it, so
     * init must run first.
     */
    private static AlleyApplication app;
    private static final SecureRandom SALT_RANDOM = new SecureRandom();

    public static boolean verifyCryptoPassword(String password, String prefix) {
        // Rebuilds a token from the candidate password using the salt taken from the stored token,
        // then compares the whole Base64 strings. Returns false when nothing is stored or the
        // candidate is empty.
        if (hasPayCryptoPassword() && !TextUtils.isEmpty(password)) {
            String paymentPassword = getPaymentPassword();
            return paymentPassword.equals(buildPasswordToken(password, prefix, extractSalt(paymentPassword)));
        }
        return false;
    }

    public static boolean isStoredHmgvvValid() {
        // True only when an hmgvv is stored locally and equals the member's current value, which
        // must be non-empty.
        if (hasStoredHmgvv()) {
            String hmgvv = getStoredHmgvv();
            String hmgvv2 = app.getMember().getHmgvv();
            if (!TextUtils.isEmpty(hmgvv2)) {
                return hmgvv.equals(hmgvv2);
            }
            return false;
        }
        return false;
    }

    public static boolean hasStoredHmgvv() {
        return !TextUtils.isEmpty(getStoredHmgvv());
    }

    /**
     * Returns the digest as 32 uppercase hex digits via bytesToHex, or null if the MD5 algorithm
     * is unavailable. The input bytes use the platform default charset.
     */
    private static String md5(String s) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(s.getBytes());
            return bytesToHex(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void saveCreditCard(CreditCard creditCard) throws Exception {
        // The list loads first, so decryption of the stored cards must succeed even before the id
        // check. A card without an id is then rejected before anything is written.
        ArrayList<CreditCard> creditCardList = loadCreditCards();
        if (TextUtils.isEmpty(creditCard.getCardId())){
            throw new Exception("credit card id is empty.");
        }

        boolean isSave = false;
        for (CreditCard mCreditCard : creditCardList) {
            // when the updated card is set as main card, the other cards are set as not main
            if (creditCard.getIsMain() == 1) {
                mCreditCard.setIsMain(0);
            }
            // On a matching id, the stored card takes the incoming main flag, name, type and
            // number. When the incoming card is not main, the loop stops here. When it is main,
            // the loop runs on so that every other card is unset.
            if (creditCard.getCardId().equals(mCreditCard.getCardId())) {
                isSave = true;
                mCreditCard.setIsMain(creditCard.getIsMain());
                mCreditCard.setCardName(creditCard.getCardName());
                mCreditCard.setCardType(creditCard.getCardType());
                if (!TextUtils.isEmpty(creditCard.getCryptoCardNumberB())) {
                    mCreditCard.setCryptoCardNumberB(creditCard.getCryptoCardNumberB());
                } else {
                    mCreditCard.setCardNumber(creditCard.getCardNumber());
                }
                if (creditCard.getIsMain() == 0) {
                    break;
                }
            }
        }
        // An id not in the list is appended as given; for example, a new main card is added after
        // every existing card has been unset.
        if (!isSave) {
            creditCardList.add(creditCard);
        }
        persistCreditCards(creditCardList);
    }

    /**
     * Rebuilds the whole {"creditCards": [...]} JSON and replaces the stored string with apply.
     * apply updates memory at once and writes to disk in the background.
     */
    public static void persistCreditCards(ArrayList<CreditCard> creditCardList) throws ApiException {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (CreditCard card : creditCardList) {

            String cardNumber;
            // An existing encrypted number is kept as is. Otherwise a plain number is encrypted
            // only when it has 8 characters, or its last 8 are encrypted when it has 16 (so
            // "1234567812345678" stores "12345678" encrypted). Any other length stores an empty
            // string.
            if (TextUtils.isEmpty(card.getCryptoCardNumberB()) && !TextUtils.isEmpty(card.getCardNumber())) {
                if (card.getCardNumber().length() == 8) {
                    cardNumber = card.getCardNumber();
                    cardNumber = encryptCardNumber(cardNumber);
                } else if (card.getCardNumber().length() == 16) {
                    cardNumber = card.getCardNumber().substring(8);
                    cardNumber = encryptCardNumber(cardNumber);
                } else {
                    cardNumber = "";
                }
            } else {
                cardNumber = card.getCryptoCardNumberB();
            }
            // A missing id aborts the whole save with ApiException, and because the write comes
            // after the loop, no partial list is stored.
            if (TextUtils.isEmpty(card.getCardId())){
                throw new ApiException("card id is empty.");
            }
            String id = card.getCardId();

            JSONObject json = new JSONObject();
            // A JSONException while filling this object skips only this card.
            try {
                json.put("cryptoCardNumberB", cardNumber);
                json.put("cardId", id);
                json.put("cardName", card.getCardName());
                json.put("isMain", card.getIsMain());
                json.put("cardType", card.getCardType());
                jsonArray.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            jsonObject.put("creditCards", jsonArray);
            PreferenceManager.getDefaultSharedPreferences(app)
                    .edit()
                    .putString("pref_saved_credit_cards", jsonObject.toString())
                    .apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void saveHmgvv(String hmgvv) {
        AppUtils.putString("hmgvv", hmgvv, app);
    }

    public static void savePayPassword(String password) {
        // With a token already stored, the cards are loaded and decrypted under the old token
        // before it is overwritten, and each plain number is then re-encrypted under the new one.
        // Loading after the overwrite would decrypt with the new token and fail.
        if (hasPayCryptoPassword()) {
            try {
                ArrayList<CreditCard> arrayList = loadCreditCards();
                AppUtils.putString("pref_pay_crypto_password", password, app);
                for (CreditCard card : arrayList) {
                    if (!TextUtils.isEmpty(card.getCardNumber())) {
                        card.setCryptoCardNumberB(encryptCardNumber(card.getCardNumber()));
                    }

                }
                persistCreditCards(arrayList);
            } catch (Exception e) {
                // On any exception the new token is still stored, while the saved card list is
                // left as it was, because persistCreditCards either never ran or threw before its
                // write.
                AppUtils.putString("pref_pay_crypto_password", password, app);
                e.printStackTrace();
            }
        } else {
            AppUtils.putString("pref_pay_crypto_password", password, app);
        }
    }

    public static void setFingerprintEnabled(boolean enabled) {
        AppUtils.putBoolean("pref_alleypay_fingerprint", enabled, app);
    }

    public static void setPayPasswordState(int state) {
        AppUtils.putInt("pref_pay_password_state", state, app);
    }

    public static int decrementVerifyCount() {
        // The count starts from 5 when nothing is stored, so the first call stores and returns 4.
        // There is no lower bound, so further calls go below zero.
        int count = AppUtils.getInt("pref_pay_password_verify_count", 5, app) - 1;
        AppUtils.putInt("pref_pay_password_verify_count", count, app);
        return count;
    }

    public static void resetVerifyCount() {
        AppUtils.putInt("pref_pay_password_verify_count", 5, app);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two uppercase hex digits; %X on a Byte adds 256 to negative values, so
        // -1 gives "FF".
        for (int i = 0, length = bytes.length; i < length; i++) {
            sb.append(String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }

    public static void clearPayData() {
        clearPayPassword();
        AppUtils.putInt("pref_pay_password_verify_count", 5, app);
        // With the card string emptied, a later loadCreditCards hits a JSONException and returns
        // an empty list.
        AppUtils.putString("pref_saved_credit_cards", "", app);
    }

    public static void clearPayPassword() {
        setPayPasswordState(0);
        AppUtils.putString("pref_pay_crypto_password", "", app);
    }

    public static String decryptCardData(String encrypted, String cardNumber) throws CardLoadException {
        // Puts the given cardNumber in place of the stored token in the middle of the key source;
        // the salt still comes from the tail of the encrypted value.
        return new String(decrypt(app.getMember().getHmgvv() + cardNumber + extractSalt(encrypted), encrypted));
    }

    public static String decryptCardNumber(String encrypted) throws CardLoadException {
        String hmgvv = app.getMember().getHmgvv();
        String cryptoPassword = getPaymentPassword();
        String slat = extractSalt(encrypted);
        return new String(decrypt(hmgvv + cryptoPassword + slat, encrypted));
    }

    /**
     * Base64-decodes the value, drops its last 8 hex digits (the 4 salt bytes appended by encrypt)
     * and decrypts the rest; mode 2 is Cipher.DECRYPT_MODE. Any failure, including a wrong key,
     * bad padding or too-short input, becomes CardLoadException.
     */
    private static byte[] decrypt(String keySource, String encrypted) throws CardLoadException {
        try {
            String hex = bytesToHex(Base64.decode(encrypted, 0));
            Key key = MemberKeys.hashToKey(keySource);
            Cipher instance = Cipher.getInstance("AES");
            instance.init(2, key);
            return instance.doFinal(hexToBytes(hex.substring(0, hex.length() - 8)));
        } catch (Exception e) {
            throw new CardLoadException("Key is incorrect.");
        }
    }

    /**
     * Derives the key from the given password rather than the stored token, but still needs a
     * stored token to supply the salt.
     */
    public static String encryptWithSalt(String password, String plain) throws ApiException {
        if (!hasPayCryptoPassword()) {
            throw new ApiException("PayCryptoPassword is not exit.");
        }
        String hmgvv = app.getMember().getHmgvv();
        String salt = getStoredSalt();
        return encrypt(hmgvv + password + salt, plain, salt);
    }

    public static String encryptCardNumber(String cardNumber) throws ApiException {
        if (!hasPayCryptoPassword()) {
            throw new ApiException("PayCryptoPassword is not exit.");
        }
        String hmgvv = app.getMember().getHmgvv();
        String salt = getStoredSalt();
        return encrypt(hmgvv + getPaymentPassword() + salt, cardNumber, salt);
    }

    /**
     * Mode 1 is Cipher.ENCRYPT_MODE. The ciphertext is hex-encoded, the salt is appended, and the
     * result is turned back into bytes and Base64-encoded, so decrypt and extractSalt can recover
     * both parts. trim removes the newline that flag 0 adds.
     */
    private static String encrypt(String keySource, String plain, String salt) throws ApiException {
        try {
            Key key = MemberKeys.hashToKey(keySource);
            Cipher instance = Cipher.getInstance("AES");
            instance.init(1, key);
            return Base64.encodeToString(hexToBytes(bytesToHex(instance.doFinal(plain.getBytes())) + salt), 0).trim();
        } catch (Exception e) {
            throw new ApiException(e.toString());
        }
    }

    /**
     * Produces eight random hex digits, which become 4 bytes once hexToBytes runs, for example
     * "3F0A9C12".
     */
    private static String generateSalt() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            sb.append(Integer.toHexString(SALT_RANDOM.nextInt(16)).toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Returns milliseconds since the epoch as a decimal string.
     */
    public static String currentTimestamp() {
        return String.valueOf(Calendar.getInstance().getTimeInMillis());
    }

    /**
     * Each call draws a fresh salt, so the same password and prefix give different tokens;
     * verifyCryptoPassword reuses the stored salt when it compares.
     */
    public static String generateToken(String password, String prefix) {
        return buildPasswordToken(password, prefix, generateSalt());
    }

    // MD5 of "prefix+password+salt" followed by the salt, Base64 encoded
    private static String buildPasswordToken(String password, String prefix, String salt) {
        // The 32 digest hex digits plus 8 salt digits make 40 hex digits, which is 20 bytes and 28
        // Base64 characters after trim.
        String token = md5(prefix + "+" + password + "+" + salt) + salt;
        return new String(Base64.encode(hexToBytes(token), 0)).trim();
    }

    private static String getStoredSalt() {
        return extractSalt(getPaymentPassword());
    }

    // the salt is the last 8 hex digits of the decoded value
    private static String extractSalt(String encoded) {
        // A decoded value shorter than 4 bytes gives a negative start index, so substring throws
        // StringIndexOutOfBoundsException.
        String hex = bytesToHex(Base64.decode(encoded, 0));
        return hex.substring(hex.length() - 8);
    }

    /**
     * A missing, empty or malformed saved string ends in a caught JSONException, which returns the
     * cards parsed so far. Cards with an encrypted number are decrypted with the stored token, and
     * a single failure throws CardLoadException for the whole list.
     */
    public static ArrayList<CreditCard> loadCreditCards() throws CardLoadException {
        ArrayList<CreditCard> arrayList = new ArrayList<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        String string = preferences.getString("pref_saved_credit_cards", "");

        try {
            JSONArray creditCardArray = new JSONObject(string).getJSONArray("creditCards");
            for (int i = 0; i < creditCardArray.length(); i++) {
                JSONObject creditCardObj = creditCardArray.getJSONObject(i);
                CreditCard card = new CreditCard();
                card.setCardId(creditCardObj.getString("cardId"));
                card.setCardName(creditCardObj.getString("cardName"));
                card.setIsMain(creditCardObj.getInt("isMain"));
                card.setCardType(creditCardObj.getString("cardType"));

                // optString yields an empty string when the field is absent, so such a card loads
                // without a number.
                card.setCryptoCardNumberB(creditCardObj.optString("cryptoCardNumberB"));

                if (!TextUtils.isEmpty(card.getCryptoCardNumberB())) {
                    card.setCardNumber(decryptCardNumber(card.getCryptoCardNumberB()));
                }

                arrayList.add(card);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return arrayList;
    }

    /**
     * If loading throws, the count stays 0, the same result as when every card has a number.
     */
    public static int countCardsWithoutNumber() {
        int count = 0;
        try {
            ArrayList<CreditCard> arrayList = loadCreditCards();
            for (CreditCard card : arrayList) {
                if (TextUtils.isEmpty(card.getCardNumber())) {
                    count++;
                }
            }
        } catch (CardLoadException e) {
            e.printStackTrace();
        }

        return count;
    }

    public static String getPaymentPassword() {
        return AppUtils.getString("pref_pay_crypto_password", app);
    }

    private static int getPayPasswordState() {
        return AppUtils.getInt("pref_pay_password_state", 0, app);
    }

    /**
     * The checks run in a fixed order. No member gives 0, a member flag of -1 gives -1, local
     * state 2 gives 2, and a member flag other than 1 gives 0. After that, local state 1 gives 1
     * unless an hmgvv is stored and isStoredHmgvvValid fails, which gives 3; any other state gives
     * 2. For example, state 0 with member flag 1 returns 2.
     */
    public static int getPayPasswordStatus() {
        if (app.getMember() == null) {
            return 0;
        }
        int state = getPayPasswordState();
        int paymentStatus = app.getMember().getEnablePayPasswd();
        if (paymentStatus == -1) {
            return -1;
        }
        if (state == 2) {
            return 2;
        }
        if (paymentStatus != 1) {
            return 0;
        }
        if (state == 1) {
            if (hasStoredHmgvv()) {
                return isStoredHmgvvValid() ? 1 : 3;
            }
            return 1;
        }
        return 2;
    }

    public static String getStoredHmgvv() {
        return AppUtils.getString("hmgvv", app);
    }

    /**
     * Reads two characters per byte, high nibble first, and drops an odd trailing character. "FF"
     * gives 255, which is shifted to -1 to fit a signed byte.
     */
    private static byte[] hexToBytes(String hex) {
        char[] charArray = hex.toCharArray();
        byte[] bytes = new byte[charArray.length / 2];
        for (int index = 0; index < bytes.length; index++) {
            int offset = index * 2;
            int digit = Character.digit(charArray[offset + 1], 16) | (Character.digit(charArray[offset], 16) << 4);
            if (digit > 127) {
                digit += -256;
            }
            bytes[index] = (byte) digit;
        }
        return bytes;
    }

    /**
     * Must run before any method that touches preferences or the member, because app is null until
     * it does.
     */
    public static void init(AlleyApplication alleyApplication) {
        app = alleyApplication;
    }

    /**
     * False both when no card has a plain number and when loading throws CardLoadException.
     */
    public static boolean hasCardNumbers() {
        boolean hasCardNumber = false;
        try {
            ArrayList<CreditCard> arrayList = loadCreditCards();
            if (arrayList.size() > 0) {
                for (CreditCard card : arrayList) {
                    if (!TextUtils.isEmpty(card.getCardNumber())) {
                        hasCardNumber = true;
                        break;
                    }
                }
            }
        } catch (CardLoadException e) {
            e.printStackTrace();
        }
        return hasCardNumber;
    }

    public static boolean isFingerprintEnabled() {
        return AppUtils.getBoolean("pref_alleypay_fingerprint", false, app);
    }

    public static boolean hasPayCryptoPassword() {
        return !TextUtils.isEmpty(AppUtils.getString("pref_pay_crypto_password", app));
    }

}
