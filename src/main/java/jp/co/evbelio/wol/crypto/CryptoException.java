/*
 * Checked wrapper that carries a lower-level cause out of the crypto helpers.
 */
package jp.co.evbelio.wol.crypto;

public class CryptoException extends Exception {

  /**
   * コンストラクタです。
   * @param th
   */
  public CryptoException(Throwable th) {
    super(th);
  }
}
