/*
 * Hosts a step-by-step work order wizard: a progress bar labelled with three steps sits above a
 * container that shows either the client selection fragment or the work order form fragment.
 * onCreate shows the client step, Next swaps in the form and Previous brings back the client step.
 */
package com.syrovio.devicetesterclone.workorder;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.syrovio.devicetesterclone.R;
import com.syrovio.devicetesterclone.workorder.fragments.ClientSelectFragment;
import com.syrovio.devicetesterclone.workorder.fragments.EditWorkOrderFragment;
import com.kofigyan.stateprogressbar.StateProgressBar;

public class WorkorderCreation extends AppCompatActivity implements View.OnClickListener {
    private Button next, prev;
    private StateProgressBar progressBar;
    String[] steps = { "Clients", "Workorder", "Parts" };
    /**
     * Created along with the activity object and used only for the first commit in onCreate;
     * onClick replaces it before each use.
     */
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.workorder_creation);

        prev = findViewById(R.id.previousFragment);
        next = findViewById(R.id.nextFragment);
        prev.setOnClickListener(this);
        next.setOnClickListener(this);

        progressBar = findViewById(R.id.stepProgress);
        progressBar.setStateDescriptionData(steps);

        // Base fragment to replace
        ft.replace(R.id.fragment_placeholder, new ClientSelectFragment());
        ft.commit();
    }

    @Override
    public void onClick(View view) {
        // Reusing a committed transaction would throw IllegalStateException. Because replace is
        // not added to the back stack, Back leaves the activity rather than stepping back, and
        // each click builds a new fragment instance.
        ft = getSupportFragmentManager().beginTransaction(); // A transaction commits once
        switch (view.getId()) {
            case R.id.nextFragment:
                // Replace fragment with next one
                ft.replace(R.id.fragment_placeholder, new EditWorkOrderFragment());
                ft.commit();
                break;
            case R.id.previousFragment:
                // Replace fragment with previous one
                ft.replace(R.id.fragment_placeholder, new ClientSelectFragment());
                ft.commit();
                break;
            default:
                break;
        }
    }
}
