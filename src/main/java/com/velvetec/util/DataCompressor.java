/*
 * Compresses a string into GZIP bytes by encoding it as UTF-8 and writing it through a
 * GZIPOutputStream into an in-memory buffer. It returns null, and logs through GCLogger, when the
 * stream work fails.
 */
package com.velvetec.util;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPOutputStream;

public class DataCompressor
{

    @SuppressLint ({
        "InlinedApi", "NewApi"
    })
    public static byte[] compress(String data)
    {
        byte[] output = null;
        byte[] dataInBytes = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        GZIPOutputStream zipStream = null;

        try
        {
            // A null data throws NullPointerException here, outside this catch, so it reaches the
            // caller.
            dataInBytes = data.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e1)
        {
            e1.printStackTrace();
        }

        try
        {
            // The input length is only the starting capacity; the buffer grows if the output is
            // larger.
            byteArrayOutputStream = new ByteArrayOutputStream(dataInBytes.length);

            try
            {
                zipStream = new GZIPOutputStream(byteArrayOutputStream);

                try
                {
                    zipStream.write(dataInBytes);
                }
                finally
                {
                    // Closing the GZIP stream writes the remaining compressed data and trailer, so
                    // this must run before toByteArray below.
                    zipStream.close();
                }
            }
            finally
            {
                byteArrayOutputStream.close();
            }

            // Reading after close works because closing a ByteArrayOutputStream has no effect on
            // its contents.
            output = byteArrayOutputStream.toByteArray();
        }
        catch (Exception e)
        {
            GCLogger.excp("Couldn't gzip a data. Details: {0}", e.getMessage());
            output = null;
        }

        return output;
    }
}
