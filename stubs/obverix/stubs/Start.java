/*
 * The start: launches the app at its launcher activity under Robolectric, on a Phone with the
 * cash-drawer stand-ins in range, and reads the user's actions from standard input, one a line
 * (the README lists them). After each line a second of the phone's clock runs and the screen is
 * printed. It is run as a JUnit class because Robolectric only runs inside its test runner.
 */
package obverix.stubs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class Start
{
    public static void main(String[] args)
    {
        Result result = JUnitCore.runClasses(Start.class);
        for(Failure failure : result.getFailures())
        {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }


    @Test
    public void session() throws Exception
    {
        Phone phone = Phone.withDrawersInRange();
        phone.launch();
        System.out.print(phone.screen());

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String szLine;
        while(((szLine = input.readLine()) != null) && !szLine.trim().equals("quit"))
        {
            if(szLine.trim().isEmpty())
            {
                continue;
            }
            System.out.println("> " + szLine.trim());
            try
            {
                long lWait = run(phone, szLine.trim().split("\\s+", 3));
                phone.advance(lWait);
            }
            catch(RuntimeException e)
            {
                Throwable cause = e;
                while(cause.getCause() != null)
                {
                    cause = cause.getCause();
                }
                System.out.println("?? " + e.getMessage() + ((cause != e) ? " (" + cause + ")" : ""));
            }
            System.out.print(phone.screen());
        }
    }


    /** Carries out one line; returns how long the clock then runs, in milliseconds. */
    static long run(Phone phone, String[] words)
    {
        String szArg = (words.length > 1) ? words[1] : "";
        String szRest = (words.length > 2) ? words[2] : "";
        switch(words[0])
        {
            case "tap": case "press":
                phone.tap(words.length > 2 ? szArg + " " + szRest : szArg);
                break;
            case "hold":
                phone.longPress(szArg);
                break;
            case "type":
                phone.type(szArg, szRest);
                break;
            case "seek":
                phone.seek(szArg, Integer.parseInt(szRest));
                break;
            case "pick":
                phone.pick(Integer.parseInt(szArg));
                break;
            case "launch":
                phone.launch();
                break;
            case "back":
                phone.back();
                break;
            case "allow": case "deny":
                if(!phone.hasPermissionRequest())
                {
                    throw new IllegalArgumentException("No permission is asked for.");
                }
                phone.answerPermission(words[0].equals("allow"));
                break;
            case "bluetooth":
                phone.setBluetooth(szArg.equals("on"));
                break;
            case "location":
                phone.setLocation(szArg.equals("on"));
                break;
            case "home":
                phone.leaveApp();
                break;
            case "return":
                phone.returnToApp();
                break;
            case "wait":
                return (long) (Double.parseDouble(szArg) * 1000);
            case "drawer":
                drawer(phone.drawers.get(Integer.parseInt(szArg) - 1), szRest.split("\\s+"));
                break;
            case "screen":
                return 0;
            default:
                throw new IllegalArgumentException("Unknown action: " + words[0]);
        }
        return 1000;
    }


    private static void drawer(CashDrawer drawer, String[] words)
    {
        switch(words[0])
        {
            case "open":
                drawer.openByHand();
                break;
            case "close":
                drawer.closeByHand();
                break;
            case "off":
                drawer.switchOff();
                break;
            case "on":
                drawer.switchOn();
                break;
            case "rssi":
                drawer.rssi = Integer.parseInt(words[1]);
                break;
            default:
                throw new IllegalArgumentException("Unknown drawer action: " + words[0]);
        }
    }
}
