// Stand-in for the device's AndroidKeyStore provider, which Robolectric lacks: a KeyStore that
// loads with null and finds keys by alias, and an AES KeyGenerator that takes a
// KeyGenParameterSpec. Keys are real AES keys, held in memory; ciphers stay the JDK's.
package com.ellavia.nivo;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStore extends Provider {
  /** The device's keys; a new provider is a new device. */
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStore() {
    super("AndroidKeyStore", "1", "In-memory stand-in for the device's keystore");
    KEYS.clear();
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  private static <T> T unused() {
    throw new UnsupportedOperationException("not called by the app");
  }

  public static final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    protected SecretKey engineGenerateKey() {
      final byte[] bytes = new byte[spec.getKeySize() / 8];
      new SecureRandom().nextBytes(bytes);
      // Key bytes stay readable through getEncoded here, unlike AndroidKeyStore keys, which return
      // null from it.
      final SecretKey key = new SecretKeySpec(bytes, "AES");
      // Only the spec's key size and alias are read; purposes, block modes and paddings it sets
      // are not enforced here, as AndroidKeyStore enforces them on use.
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }

    // Not called by the app.
    @Override protected void engineInit(SecureRandom random) { unused(); }
    @Override protected void engineInit(int size, SecureRandom random) { unused(); }
  }

  public static final class Store extends KeyStoreSpi {
    @Override
    public void engineLoad(InputStream stream, char[] password) {}

    @Override
    public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      return KEYS.get(alias);
    }

    // Not called by the app.
    @Override public boolean engineIsKeyEntry(String alias) { return unused(); }
    @Override public Enumeration<String> engineAliases() { return unused(); }
    @Override public int engineSize() { return unused(); }
    @Override public void engineDeleteEntry(String alias) { unused(); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return unused(); }
    @Override public Certificate engineGetCertificate(String alias) { return unused(); }
    @Override public Date engineGetCreationDate(String alias) { return unused(); }
    @Override public boolean engineIsCertificateEntry(String alias) { return unused(); }
    @Override public String engineGetCertificateAlias(Certificate cert) { return unused(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { unused(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { unused(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { unused(); }
    @Override public void engineStore(OutputStream stream, char[] password) { unused(); }
  }
}
