/*
 * Sends requestNextData to a meter over the inherited streams and returns its text reply, one line
 * per row with a newline after each. A timer writes the request at once and every 10 seconds and
 * closes sock on its fourth tick, while _readFirstLine, given that timer, waits for the first
 * line. Reading ends after a line equal to "]" or at end of stream; "[" tells delegate the
 * download began.
 */
package it.evvitro.libgluco.bluetooth;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

public class MenariniConnector extends MeterConnector {

    private int counter;

    public MenariniConnector(Context context) {
        super(context);
    }

    public String downloadData(final char requestNextData, final int startData)
            throws IOException {
        int lineID = 0;
        String result = "";
        BufferedReader readshow = new BufferedReader(
                new InputStreamReader(this.in));
        counter = 0;
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Ticks one to three send the request; the fourth, at 30 seconds, closes sock.
                if (counter++ == 3) {
                    try {
                        sock.close();
                    } catch (IOException e) {

                    }
                    cancel();
                    return;
                }

                Log.d(METER_TAG, "Sending Request Nova" + requestNextData);
                try {

                    out.write(requestNextData);
                    out.flush();
                } catch (IOException e) {
                    Log.e(METER_TAG, "Connection Error!");
                    e.printStackTrace();
                }

            }
        }, 0, 10000);

        String inputLine = _readFirstLine(readshow, timer);
        System.out.println(inputLine);
        if (inputLine == null)
            return result;
        do {
            Log.e(METER_TAG, "line " + inputLine);

            result += inputLine + "\n";

            if (inputLine.equals("[")) {
                if (delegate != null)
                    delegate.MeterDownload();

            } else if (inputLine.equals("]")) {
                if (delegate != null)
                    delegate.MeterDownloadComplete();

                return result;
            }

            // Progress is offset by startData, so with startData 50 the first line reports 50 and
            // the second 51; the closing "]" is not reported.
            if (delegate != null)
                delegate.MeterDownloaded(startData + lineID);

            lineID += 1;

        } while ((inputLine = readshow.readLine()) != null);

        return result;
    }

}
