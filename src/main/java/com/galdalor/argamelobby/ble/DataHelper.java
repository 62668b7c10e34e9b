package com.galdalor.argamelobby.ble;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DataHelper {

    public static String AES_Transformation;
    public static byte[][] arrayByte ;
    private static final String AES_Algorithm = "AES";

    static {
        arrayByte=new byte[22][];
        arrayByte[0] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[1] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[2] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[3] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[4] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[5] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[6] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[7] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[8] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[9] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[10] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[11] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[12] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[13] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[14] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[15] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[16] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[17] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[18] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[19] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[20] =new byte[]{/* KEY_PLACEHOLDER */};
        arrayByte[21] =new byte[]{/* KEY_PLACEHOLDER */};


        AES_Transformation = "AES/ECB/NoPadding";
    }

    private DataHelper() {
    }
    private static  byte[][] ORIGINALDATA = null;

    private static DataHelper OURINSTANCE = new DataHelper();

    public static DataHelper getInstance() {
        ORIGINALDATA = getOriginalData();
        return OURINSTANCE;
    }

    public static byte[][] getOriginalData() {
        byte[][] arrayData = new byte[arrayByte.length][];
        for (int i = 0; i < arrayByte.length; i++) {
            byte[] originaldata = dec(arrayByte[i], false);
            arrayData[i] = originaldata;
        }
        return arrayData;
    }

    /**
     * 加密
     */
    public  byte[] encryptAESData(byte[] data, byte[] encryptData) {
        if (encryptData != null && data != null) {
            return encryptAES(data, encryptData);
        }
        return null;
    }

    /**
     * 解密
     */
    public  byte[] decryptAESData(byte[] data, byte[] encryptData) {
        if (encryptData != null && data != null) {
            return decryptAES(data, encryptData);
        }
        return null;
    }

    /**
     * AES加密
     */
    private  byte[] encryptAES(byte[] data, byte[] key) {
        return desTemplate(data, key, AES_Algorithm, AES_Transformation, true);
    }

    /**
     * AES解密
     */
    private  byte[] decryptAES(byte[] data, byte[] key) {
        return desTemplate(data, key, AES_Algorithm, AES_Transformation, false);
    }

    /**
     * @param data           加密数据
     * @param key            密钥
     * @param algorithm      算法
     * @param transformation 加密填充方式
     * @param encrypt        加密/解密
     * @return result
     */
    public byte[] desTemplate(byte[] data, byte[] key, String algorithm, String transformation, boolean encrypt) {
        byte[] result = null;
        if (data != null && data.length != 0 && key != null && key.length != 0) {
            try {
                SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
                Cipher cipher = Cipher.getInstance(transformation);
                SecureRandom random = new SecureRandom();
                cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keySpec, random);
                result = cipher.doFinal(data);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public byte[] parseHead(byte[] data) {
        if (data != null) {
            return new byte[]{data[0], data[1]};
        }
        return null;
    }

    public byte[] content(byte[] data) {
        SGLog.msg(" datalen:" + data.length);
        byte[] con = new byte[data.length - 2];
        System.arraycopy(data, 2, con, 0, con.length);
        return con;
    }

    public boolean isBufferSame(byte[] src, byte[] dec) {
        if (src == null || dec == null) {
            return true;
        }
        if (src.length != dec.length) {
            return false;
        }
        for (int i = 0; i < dec.length; i++) {
            if (src[i] != dec[i]) {
                return false;
            }
        }
        return true;
    }

    public byte[] currOriginalData(byte[] manuFac) {
        for (int i = 0; i < ORIGINALDATA.length; i++) {
            byte[] head = parseHead(ORIGINALDATA[i]);
            if (isBufferSame(manuFac, head)){
            return content(ORIGINALDATA[i]);
            }
        }
        return null;
    }

    private static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }




    // Unwraps a serialized key and reverses its two Base64 layers; returns 18 bytes (2-byte head + content).
    private static byte[] dec(byte[] data, boolean fIOS) {
        byte[] output = new byte[18];
        byte[] buffer;
        KeyWrap key = null;

        if (fIOS) {
            buffer = new byte[data.length + 1];
            System.arraycopy(data, 0, buffer, 0, data.length);
            buffer[buffer.length - 1] = 'K';
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = (byte) (buffer[i] ^ 0x56);
                buffer[i] = (byte) (buffer[i] + 32);
            }

            try {
                key = new KeyWrap();
                key.base64Key = new String(buffer, "utf-8");
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            try {
                ObjectInputStream ois = new ObjectInputStream(bis);
                key = (KeyWrap) ois.readObject();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }


        buffer = Base64.decode(key.base64Key);
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) (buffer[i] ^ 0x64);
            buffer[i] = (byte) (buffer[i] + 32);
        }
        String decoded = null;
        try {
            decoded = new String(buffer, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        buffer = Base64.decode(decoded);

        System.arraycopy(buffer, 6, output, 0, output.length);
        return output;
    }


    static class KeyWrap implements Serializable {

        private static final long serialVersionUID = 1L;

        String base64Key;
    }
}
