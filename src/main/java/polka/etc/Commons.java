/*
 * Holds app-wide static settings and helpers: the gateway base URL that wsURL prefixes to resource
 * names, reformatting of date strings for display, and a check of JSON responses that passes an
 * error message to PLKAlert.alertViewErrorWithMessage when a response is missing or unsuccessful.
 */
package polka.etc;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import polka.ui.dialogs.PLKAlert;

public class Commons
{
    public static final String LOG_TAG = "cc.polka.lanacion";

    public static String _URL_MEDIA;
    public static String _URL_GATEWAY = "http://news-gateway.example/wp-json/";

    public static double actualLat;
    public static double actualLong;

    public static String me;


    /**
     * Resets the gateway URL to the same value it is declared with; the context is not used.
     */
    public static void init(Context context)
    {
        _URL_GATEWAY = "http://news-gateway.example/wp-json/";
    }

    public static String dateFormatter(String date)
    {
        SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat format2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        Date result = null;
        try
        {
            // parse reads only as much text as the pattern needs, so trailing text such as a zone
            // suffix is ignored rather than rejected.
            result = format1.parse(date);
        }
        catch (ParseException e)
        {
            e.printStackTrace();

            // A date in another form is shown as it came.
            return date;
        }

        return format2.format(result);
    }

    public static boolean hasValidJSONResponse(Context context, JSONObject data)
    {
        if (data == null)
        {
            PLKAlert.alertViewErrorWithMessage(context, "Ocurrio un error con tu conexion de internet.");

            return false;
        }

        try
        {
            // Status 100 is the only success value; any other shows the response's data text, and
            // if data is absent getString throws and the generic message is shown instead.
            if (data.getInt("status") != 100)
            {
                PLKAlert.alertViewErrorWithMessage(context, data.getString("data"));

                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();

            PLKAlert.alertViewErrorWithMessage(context, "Ocurrio un error inesperado.");

            return false;
        }

        return true;
    }

    public static String wsURL(String resource)
    {
        return _URL_GATEWAY + resource;
    }
}
