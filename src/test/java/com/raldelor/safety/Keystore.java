/*
 * Provides an in-memory AndroidKeyStore provider for tests on the JVM: the key generator makes
 * 256-bit AES keys through SunJCE and files them under the alias from a KeyGenParameterSpec, and
 * the key store reads and deletes entries in the same static map. install registers the provider
 * once per JVM but clears the map on every call, so each test starts with no keys. The generator
 * must be initialised with a KeyGenParameterSpec first; the other init forms leave the alias null.
 */
package com.raldelor.safety;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/** The phone's Android keystore, as the host plays it: AES keys kept by alias in memory. */
public final class Keystore extends Provider {
    /**
     * Shared by every Generator and Store instance, so a key generated under an alias is visible
     * to any key store opened afterward until install clears it.
     */
    static final Map<String, Key> KEYS = new HashMap<>();

    /**
     * Registered under the name AndroidKeyStore, so getInstance calls naming that provider resolve
     * to the nested classes by class name.
     */
    Keystore() { super("AndroidKeyStore", "1.0", "Host keystore"); put("KeyStore.AndroidKeyStore", Store.class.getName()); put("KeyGenerator.AES", Generator.class.getName()); }

    /**
     * The provider is added only if absent, but the keys are cleared on every call.
     */
    static void install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new Keystore()); KEYS.clear(); }

    public static final class Generator extends KeyGeneratorSpi {
        String alias;
        @Override protected void engineInit(SecureRandom random) {}
        /**
         * Only the alias is taken from the spec; any other spec type fails the cast.
         */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
        @Override protected void engineInit(int size, SecureRandom random) {}
        @Override protected SecretKey engineGenerateKey() {
            // Always 256 bits, whatever the spec asks for; the key is stored under the alias
            // before being returned, and checked failures are rethrown unchecked.
            try { KeyGenerator g = KeyGenerator.getInstance("AES", "SunJCE"); g.init(256); SecretKey k = g.generateKey(); KEYS.put(alias, k); return k; }
            catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored, and an unknown alias returns null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Only Key objects are stored; raw byte keys and certificates are ignored.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {}
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        /**
         * Enumerates the live key set of the shared map.
         */
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        /**
         * Every stored alias is a key entry and none is ever a certificate entry.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Loading and storing do nothing; the keys exist only in the map for the life of the JVM.
         */
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
