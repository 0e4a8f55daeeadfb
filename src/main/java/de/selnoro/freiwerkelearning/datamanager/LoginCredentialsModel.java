package de.selnoro.freiwerkelearning.datamanager;

import de.selnoro.freiwerkelearning.api.AeSimpleSHA1;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Login-Daten eines Users; der Hash des letzten erfolgreichen Logins gilt fuer den ganzen Prozess
 * und trennt die gespeicherten WBT-Daten verschiedener Logins.
 */
public class LoginCredentialsModel {

    public String username;
    public String password;

    private static String loginHash = "";

    public static void setLoginHash(String username, String password) {
        try {
            loginHash = AeSimpleSHA1.SHA1(username + password);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public static String loginHash() {
        return loginHash;
    }
}
