import com.milavik.awd.IAWDEncryption;

// Test encryption exit: XORs each byte with the system property JAWDEncryption.key. While that is unset it stands as
// absent, so that the other tests run as the shipped program does, with no exit.
public class JAWDEncryption implements IAWDEncryption
{
	private Integer _key = Integer.getInteger("JAWDEncryption.key");

	public JAWDEncryption() throws ClassNotFoundException
	{
		if (_key == null)
			throw new ClassNotFoundException("JAWDEncryption");
	}

	public EncryptionObjDef awdEncryptData(EncryptionObjDef data, boolean flag)
	{
		byte[] out = data.getData().clone();
		for (int i = 0; i < out.length; i++)
			out[i] ^= _key.intValue();
		return new EncryptionObjDef(out);
	}
}
