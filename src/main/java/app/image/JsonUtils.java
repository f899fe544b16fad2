/*
 * Reads and writes JSON-backed files with Gson. readJsonFile opens a UTF-8 reader through
 * FileUtils.openReader and hands it to fromJsonReader, which parses the input and closes the
 * reader in every case.
 */
package app.image;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;

public class JsonUtils
{

    public static <T> T fromJsonReader(Reader reader, Class<T> clazz)
    {
        if (reader == null) return null;
        Gson g = new Gson();
        T object = null;
        try
        {
            // Malformed JSON or a read error gives null, and so does a null reader from a file
            // that could not be opened.
            object = g.fromJson(reader, clazz);
        }
        catch (JsonIOException | JsonSyntaxException e)
        {
            e.printStackTrace();
            object = null;
        }
        finally
        {
            FileUtils.closeQuietly(reader);
        }
        return object;
    }

    public static <T> T  readJsonFile(File file, Class<T> clazz)
    {
        Reader reader = FileUtils.openReader(file);
        return fromJsonReader(reader, clazz);
    }

    public static void writeText(File file, String text)
    {
        PrintWriter writer = null;
        try
        {
            // PrintWriter(File) creates or truncates the file. Write errors after opening stay
            // inside PrintWriter and don't throw, so only a failure to open reaches the catch.
            writer = new PrintWriter(file);
            writer.print(text);
            writer.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            FileUtils.closeQuietly(writer);
        }
    }

}
