/*
 * Generates RSA key pairs and decrypts OAEP-padded data with a private key through the JCA. Both
 * methods log and return null when the provider cannot supply the requested algorithm or padding.
 * Key and data errors during decryption are rethrown as CryptoException.
 */
package jp.co.evbelio.wol.crypto;

import android.util.Log;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.co.tordalix.util.Trace;

public class RsaCipher {

  /** キーサイズ */
  private static int keySize = 1024;

  /** 公開指数 */
  private static BigInteger publicExponent = RSAKeyGenParameterSpec.F4;

  /**
   * 秘密鍵を使って復号化します。
   * @param encryptBytes
   * @param privateKey
   * @return
   */
  public static byte[] decrypt(byte[] encryptBytes, PrivateKey privateKey) throws CryptoException {
    try {
      // cipher を用意
      Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPPadding");
      // A new cipher is built on each call, and init with the private key puts it in decryption
      // mode. doFinal handles the whole input as one RSA block, so encryptBytes must fit a single
      // block for the key size.
      cipher.init(Cipher.DECRYPT_MODE, privateKey);
      return cipher.doFinal(encryptBytes);
    } catch (IllegalBlockSizeException ex) {
      throw new CryptoException(ex);
    } catch (BadPaddingException ex) {
      throw new CryptoException(ex);
    } catch (InvalidKeyException ex) {
      throw new CryptoException(ex);
    } catch (NoSuchAlgorithmException ex) {
      Trace.log(Log.ERROR, "", ex);
    } catch (NoSuchPaddingException ex) {
      Trace.log(Log.ERROR, "", ex);
    }
    // Reached only when RSA or OAEP is unavailable, so callers must treat null as a failure and
    // not as decrypted output.
    return null;
  }

  
  /**
   * 鍵を生成します。
   * @return
   */
  public static KeyPair generateKeyPair() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      // Key size and public exponent come from the static fields: 1024 bits and F4, which is
      // 65537.
      AlgorithmParameterSpec params = new RSAKeyGenParameterSpec(keySize, publicExponent);
      generator.initialize(params);
      return generator.generateKeyPair();
    } catch (NoSuchAlgorithmException ex) {
      Trace.log(Log.ERROR, "", ex);
    } catch (InvalidAlgorithmParameterException ex) {
      Trace.log(Log.ERROR, "", ex);
    }
    return null;
  }
}
