/*
 * Gives a raw text console to the device. The send button transmits the typed text with CRLF
 * appended, the GSM and CAN buttons send a fixed info command and then "config type" 1 s later,
 * and clear empties the console. Every received chunk is appended, scrolled into view and sets
 * rxDataFlag, which a 3 s timer started on each click reads to decide whether to show a timeout
 * toast.
 */
package com.syrovio.devicetesterclone.diagnostics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.syrovio.devicetesterclone.R;

public class TerminalFragment extends Fragment implements View.OnClickListener, ReceiveDataListener {

    private Button          sendButton, gsm, can, clearBtn;
    private EditText        editText;
    private TextView        mDumpTextView;
    private ScrollView      mScrollView;
    SendDataListener        mSendDataListener;
    private Context         mContext;
    /**
     * False from the moment a command is sent until any chunk arrives; the timer sees only its
     * value at 3 s, not which command the data answered.
     */
    private boolean         rxDataFlag = false;

    /**
     * The host activity must implement SendDataListener, or this cast throws ClassCastException.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mSendDataListener = (SendDataListener)activity;
        mContext = activity.getApplicationContext();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View retView = inflater.inflate(R.layout.fragment_terminal, container, false);
        editText = retView.findViewById(R.id.edit_text);
        sendButton = retView.findViewById(R.id.send_btn);
        sendButton.setOnClickListener(this);
        gsm = retView.findViewById(R.id.gsminfo);
        gsm.setOnClickListener(this);
        can = retView.findViewById(R.id.caninfo);
        can.setOnClickListener(this);
        clearBtn = retView.findViewById(R.id.clear);
        clearBtn.setOnClickListener(this);
        mDumpTextView = retView.findViewById(R.id.consoleText);
        mScrollView = retView.findViewById(R.id.demoScroller);

        return retView;
    }

    public void onClick (View v) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final byte[] command;
        final byte[] configTypeCommand;
        // This runs before the switch on every click, including clear. It shows the timeout toast
        // if rxDataFlag is still false 3 s later.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if(!rxDataFlag) {
                            Toast toast = Toast.makeText(mContext, "Device response timeout", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }, 3000);

        switch (v.getId()) {
            case R.id.send_btn:
                // The field is emptied after reading; an empty field still sends "\r\n".
                String str = editText.getText().toString();
                editText.getText().clear();
                command = (str + "\r\n").getBytes();
                // Reset before sending, so only data arriving after this point can set it.
                rxDataFlag = false;
                mSendDataListener.sendData(command);
                break;
            case R.id.gsminfo:
                rxDataFlag = false;
                command = "gsm_info\r\n".getBytes();
                mSendDataListener.sendData(command);

                configTypeCommand = "config type\r\n".getBytes();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The GSM path resets the flag again at 1 s, so its timeout toast shows
                        // unless data arrives between 1 s and 3 s; the CAN path does not, so any
                        // reply to the first command is enough there.
                        rxDataFlag = false;
                        mSendDataListener.sendData(configTypeCommand);
                    }
                }, 1000);
                break;

            case R.id.caninfo:
                rxDataFlag = false;
                command = "can_info\r\n".getBytes();
                mSendDataListener.sendData(command);

                configTypeCommand = "config type\r\n".getBytes();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSendDataListener.sendData(configTypeCommand);
                    }
                }, 1000);
                break;
            case R.id.clear:
                // The flag is not touched, so the timer from this click reports on whatever
                // command was last sent.
                mDumpTextView.setText("");
                break;
        }
    }

    public void receivedDataProcess(byte[] data) {
        rxDataFlag = true;
        // Decoded with the platform default charset; chunks are appended as received, so a line
        // may arrive split across calls.
        mDumpTextView.append(new String(data));
        // Scrolls to the bottom edge of the text view so the newest output stays visible.
        mScrollView.smoothScrollTo(0, mDumpTextView.getBottom());
    }

}
