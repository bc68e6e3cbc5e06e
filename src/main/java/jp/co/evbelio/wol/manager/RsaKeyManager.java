/*
 * Keeps one RSA key pair per process, created on first request by RsaCipher.generateKeyPair, along
 * with a shared key. The public key is handed out Base64-encoded. The shared key arrives
 * Base64-encoded and RSA-encrypted, and is decrypted with the private key; getSharedKey returns
 * null until setSharedKey has succeeded.
 */
package jp.co.evbelio.wol.manager;

import android.content.Context;
import android.util.Base64;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;

import jp.co.evbelio.wol.crypto.CryptoException;
import jp.co.evbelio.wol.crypto.RsaCipher;

public class RsaKeyManager
{
	private static RsaKeyManager s_instance;
	
	private KeyPair m_RSAKeyPair = null;
	private byte[] m_SharedKey = null;
	
	public static RsaKeyManager getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new RsaKeyManager();
		}
		return s_instance;
	}
	
	public String getEncodedRSAPublicKey(final Context activity)
	{
		return Base64.encodeToString(getRSAPublickey(activity).getEncoded(), Base64.DEFAULT);
	}
	
	public KeyPair getRSAKeyPair(final Context activity)
	{
		if (m_RSAKeyPair == null)
		{
			m_RSAKeyPair = RsaCipher.generateKeyPair();
		}
		return m_RSAKeyPair;
	}
	
	public PrivateKey getRSAPrivateKey(final Context activity)
	{
		return getRSAKeyPair(activity).getPrivate();
	}
	
	public PublicKey getRSAPublickey(final Context activity)
	{
		return getRSAKeyPair(activity).getPublic();
	}
	
	public byte[] getSharedKey()
	{
		return m_SharedKey;
	}
	
	public void setSharedKey(final String encodedKey, final Context activity) throws CryptoException
	{
		// Decryption uses this instance's key pair, so only a key encrypted with the public key
		// handed out earlier in the same process can be decrypted.
		m_SharedKey = RsaCipher.decrypt(Base64.decode(encodedKey, Base64.DEFAULT), getRSAPrivateKey(activity));
	}
}
