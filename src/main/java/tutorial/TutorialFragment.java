/*
 * Displays one tutorial step. The layout is inflated on the first onCreateView and cached in
 * Fragview, and then its header, summary and image are filled from the step given to setStep.
 */
package tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.valtavel.hr.R;

public class TutorialFragment extends Fragment {
    TextView header;
    TextView summary;
    View Fragview;
    ImageView img;
    TutorialViewer.Step step;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept in Fragview, so a later onCreateView on the same instance
        // reuses it instead of inflating again.
        if (Fragview==null){
            Fragview=  inflater.inflate(R.layout.tutorial_fragment, container, false);
        }

        header = Fragview.findViewById(R.id.header);
        summary = Fragview.findViewById(R.id.summary);
        img=Fragview.findViewById(R.id.img);

        // If setStep was not called before the view is created, the layout's default content stays
        // as it is.
        if (step != null) {
            header.setText(step.heading);
            summary.setText(step.summary);
            // step.image is a drawable resource ID, which Glide loads into img.
            Glide.with(getContext()).load(step.image).into(img);
        }
        return Fragview;
    }

    /**
     * Must be called before the view is created, because step is read only in onCreateView.
     * ViewPagerAdapter.createFragment calls it straight after construction.
     */
    public void setStep(TutorialViewer.Step step) {
        this.step = step;
    }
}
