/*
 * Encrypts an XML string with ApiCrypter and returns the ciphertext as single-line Base64 text.
 * Encryption failures propagate to the caller.
 */
package com.velvetec.util;

import android.annotation.SuppressLint;
import android.util.Base64;

public class GeoPacketPacker
{
    private ApiCrypter crypt;

    public GeoPacketPacker()
    {
        crypt = new ApiCrypter();
    }

    @SuppressLint ("NewApi")
    public String pack(String xmlString) throws Exception
    {
        byte[] packedRequest;
        packedRequest = Base64.encode(crypt.encrypt(xmlString), Base64.NO_WRAP);
        return new String(packedRequest, "UTF-8");
    }
}
