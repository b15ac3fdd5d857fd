/*
 * Encryption exit contract: awdEncryptData maps one EncryptionObjDef, a holder of a byte array, to
 * another.
 */
package com.milavik.awd;

public interface IAWDEncryption
{
	public EncryptionObjDef awdEncryptData(EncryptionObjDef data, boolean flag);

	public static class EncryptionObjDef
	{
		private byte[] _data = null;

		public EncryptionObjDef(byte[] data)
		{
			_data = data;
		}

		public byte[] getData()
		{
			return _data;
		}
	}
}
