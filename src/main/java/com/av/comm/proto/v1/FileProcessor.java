package com.av.comm.proto.v1;

import com.av.comm.proto.Persistency;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * File processor class.
 *
 * This class writes received file fragments to disk.
 */
public class FileProcessor
{
    //region Fields

    /** Key for the processor */
    private String key;

    /** Related chat item */
    private FileItem item;

    /** Output stream */
    private FileOutputStream outputStream;

    /** Ongoing processors, indexed by <from>-<to>-<id> */
    private final static HashMap<String,FileProcessor> processors = new HashMap<>();

    /** File object */
    private java.io.File file;

    /** File has been complete and no errors have occurred */
    private boolean success;

    /** Last received file fragment */
    private int lastFragment;

    //endregion

    //region Constructor & Overrides

    /**
     * Constructor.
     *
     * @param key Processor keys
     * @param item Chat item to process
     */
    public FileProcessor(String key, FileItem item)
    {
        this.key = key;
        this.item = item;
        lastFragment = 0;

        if (!this.item.isSent())
        {
            // create a processor for receiving file
            file = new java.io.File(this.item.getFileName());
            try
            {
                outputStream = new FileOutputStream(file);
            }
            catch (IOException e)
            {
                outputStream = null;
            }
            success = (outputStream != null);
        }
        else
        {   // processor for writing file
            success = true;
        }

        if (success)
        {
            synchronized (processors)
            {
                processors.put(key, this);
            }
        }
    }

    /** Whether the last write operation has written the remaining data
     * to file.
     *
     * @return True if the file was opened correctly and writing was successful
     */
    public boolean isSuccess()
    {
        return success;
    }

    /** Return the processed item */
    public FileItem getItem()
    {
        return item;
    }

    /** Write the specified data to file.
     *
     * @param data Data to write
     * @param offset Offset in data
     * @param length Data length
     * @param fragment Fragment received, negative for the last one
     * @return Whether writing the last data block has succeeded
     */
    public boolean write(byte[] data, int offset, int length, int fragment)
    {
        boolean fileComplete = false;

        if (outputStream != null)
        {
            try
            {
                outputStream.write(data, offset, length);

                // perform detection on missing packets
                item.mCurrentLength += length;
                if (fragment - lastFragment > 1)
                {   // got a missing packet
                    success = false;
                }
                lastFragment = fragment;
            }
            catch (IOException e)
            {
                success = false;
            }

            // process end of stream
            if (outputStream != null)
            {
                if (!success || (fragment < 0))
                {
                    // this is the last fragment or we have an error - close writing
                    // stream
                    try
                    {
                        if (outputStream != null)
                        {
                            outputStream.close();
                        }
                    }
                    catch (IOException e)
                    {
                        // a problem in closing the file
                    }
                    outputStream = null;

                    if (!success)
                    {
                        file.delete();
                    }
                    else
                    {
                        item.setComplete(true);
                    }

                    remove();

                    fileComplete = success;
                }
            }
        }

        // return whether the file has been written completely
        return fileComplete;
    }

    /** Drop this processor from the ongoing ones. */
    void remove()
    {
        synchronized (processors)
        {
            processors.remove(key);
        }
    }

    //endregion

    //region Implementation

    /** Return a Processor object for the specified key
     *
     * @param key Key to search for
     *
     * @return Processor if found or null otherwise
     */
    public static FileProcessor get(String key)
    {
        FileProcessor p;

        synchronized (processors)
        {
            p = processors.get(key);
        }

        return p;
    }

    /**
     * Return the full public file name (converting the path in the file if it's an
     * incoming file).
     *
     * @param fileName Name to convert
     * @param outgoing Whether the file is outgoing
     *
     * @return Converted file name
     */
    public static String getPublicFileName(String fileName, boolean outgoing)
    {
        return outgoing ? fileName : Persistency.getFileStorePrefix()
                    + new java.io.File(fileName).getName();
    }

    //endregion
}
