package obverix.dt205library;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message dialog that is shown as soon as it is made. The short form has one "OK" button that
 * only closes it; a button whose text is null is left out.
 */
public class MessageBox
{
    public MessageBox(Context context, String szTitle, String szMessage, boolean bCancelable)
    {
        this(context, szTitle, szMessage, bCancelable, "OK", null);
    }


    public MessageBox(Context context, String szTitle, String szMessage, boolean bCancelable,
                      String szPositiveText, DialogInterface.OnClickListener oPositiveListener)
    {
        this(context, szTitle, szMessage, bCancelable, szPositiveText, oPositiveListener, null, null);
    }


    public MessageBox(Context context, String szTitle, String szMessage, boolean bCancelable,
                      String szPositiveText, DialogInterface.OnClickListener oPositiveListener,
                      String szNegativeText, DialogInterface.OnClickListener oNegativeListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(szTitle);
        builder.setMessage(szMessage);
        builder.setCancelable(bCancelable);
        builder.setPositiveButton(szPositiveText, oPositiveListener);
        builder.setNegativeButton(szNegativeText, oNegativeListener);
        builder.show();
    }
}
