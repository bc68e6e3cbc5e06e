/*
 * Wraps the PDFBox ARCFour stream cipher so callers pass and receive whole byte arrays, with
 * stream I/O failures rethrown as CryptoException. Encrypt and decrypt run the same keystream
 * operation, since applying RC4 twice with one key restores the input.
 */
package jp.co.evbelio.wol.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.pdfbox.encryption.ARCFour;

public class ArcFourCipher {

  /**
   * ARC4で暗号化をします。
   * @param data
   * @param keyBytes
   * @return
   * @throws CryptoException
   */
  public static byte[] encrypt(byte[] data, byte[] keyBytes) throws CryptoException {
    // 鍵の設定
    ARCFour arc = new ARCFour();
    arc.setKey(keyBytes);

    try {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      arc.write(data, os);
      os.close();
      return os.toByteArray();
    } catch (IOException ex) {
      throw new CryptoException(ex);
    }

  }

  /**
   * ARC4で復号化をします。
   * @param data
   * @param keyBytes
   * @return
   * @throws CryptoException
   */
  public static byte[] decrypt(byte[] data, byte[] keyBytes) throws CryptoException {
    ARCFour arc = new ARCFour();
    arc.setKey(keyBytes);

    try {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      arc.write(data, os);
      os.close();
      return os.toByteArray();
    } catch (IOException ex) {
      throw new CryptoException(ex);
    }

  }

}
