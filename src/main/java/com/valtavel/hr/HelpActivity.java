/*
 * Shows a help screen whose parts appear one after another, and whose buttons either leave the
 * screen or send a choice back to the caller. onCreate binds the views, hides most of them, then
 * calls animateViews and initButtons. animateViews chains animations through their end callbacks,
 * so each part appears only after the one before it has finished. The tutorial and about buttons
 * finish with RESULT_OK and an Intent whose "Screen" extra holds a view id for the starting
 * activity to read.
 */
package com.valtavel.hr;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

public class HelpActivity extends AppCompatActivity {

    CardView helpTxtCard;
    ImageView mascotImg;
    LinearLayout buttonsView;
    ImageView pedestalImg;
    Button bugBtn;
    Button tutorialBtn;
    Button websiteBtn;
    ImageView cancelView;
    Button aboutapp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        helpTxtCard = findViewById(R.id.helpTxtCard);
        mascotImg = findViewById(R.id.mascotImg);
        buttonsView =findViewById(R.id.buttonsView);
        pedestalImg = findViewById(R.id.pedestalImg);
        bugBtn = findViewById(R.id.bugBtn);
        tutorialBtn = findViewById(R.id.tutorialsBtn);
        websiteBtn = findViewById(R.id.websiteBtn);
        cancelView = findViewById(R.id.cancelView);
        aboutapp = findViewById(R.id.aboutapp);

        // These start hidden so the card, the button row and the about button stay out of sight
        // until their step in animateViews makes them visible.
        helpTxtCard.setVisibility(View.INVISIBLE);
        mascotImg.setVisibility(View.INVISIBLE);
        buttonsView.setVisibility(View.INVISIBLE);
        aboutapp.setVisibility(View.INVISIBLE);

        animateViews();
        initButtons();

    }

    public void initButtons(){
        // Closes this screen with its exit transition, then passes this activity to
        // UserInformation.openSuggestionDialog.
        bugBtn.setOnClickListener(view -> {
            finishAfterTransition();
            UserInformation.openSuggestionDialog(this);
        });
        websiteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the page address to whatever app handles ACTION_VIEW, usually a browser;
                // finish() then closes this screen at once, without the exit transition the other
                // buttons use.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/postqr?id=In-App"));
                startActivity(browserIntent);
                finish();
            }
        });
        tutorialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setResult must run before finishing so the caller receives RESULT_OK with the
                // "Screen" extra set to R.id.howto.
                Intent i = new Intent();
                i.putExtra("Screen", R.id.howto);
                setResult(Activity.RESULT_OK, i);
                finishAfterTransition();
            }
        });
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing without setResult gives the caller RESULT_CANCELED and no data, which
                // separates a plain close from a screen choice.
                finishAfterTransition();
            }
        });

        aboutapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same result shape as the tutorial button with only the id changed, so the caller
                // can switch on the "Screen" value.
                Intent i = new Intent();
                i.putExtra("Screen", R.id.appinfo);
                setResult(Activity.RESULT_OK, i);
                finishAfterTransition();
            }
        });
    }

    public void animateViews(){
        // The setDuration call below overrides whatever length the fadein resource defines, so the
        // first step always lasts 700 ms.
        Animation mascotanim = AnimationUtils.loadAnimation(this, R.anim.fadein);
        mascotImg.setAnimation(mascotanim);
        mascotanim.setDuration(700);
        mascotanim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The card becomes visible only once the mascot fade has ended, right before its
                // own animation is attached.
                helpTxtCard.setVisibility(View.VISIBLE);
                Animation cardanim = AnimationUtils.loadAnimation(HelpActivity.this, R.anim.enter_from_top);
                helpTxtCard.setAnimation(cardanim);
                cardanim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        buttonsView.setVisibility(View.VISIBLE);
                        Animation buttonsanim = AnimationUtils.loadAnimation(HelpActivity.this, R.anim.enter_from_right);
                        buttonsView.setAnimation(buttonsanim);
                        buttonsanim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The about button has no animation; it simply becomes visible
                                // after the button row arrives, so it is the last element shown.
                                aboutapp.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        buttonsanim.start();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                cardanim.start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Starting this first animation drives the whole chain, because each later animation is
        // started from the onAnimationEnd of the one before it.
        mascotanim.start();
    }

}
