/*
 * Wraps one androidx BiometricPrompt and passes its results to a ViewCallback. The Builder
 * collects the context and four texts, and the constructor turns them into a PromptInfo once. Each
 * authenticate call builds a fresh prompt and maps the library's callbacks onto the given
 * ViewCallback. The prompt is shown through a main-looper Handler rather than directly.
 * cancelAuthentication drops that pending post and cancels the prompt, so it has to follow an
 * authenticate call.
 */
package biometric;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

/**
 * The biometric prompt (androidx.biometric's BiometricPrompt) with its results passed on to a
 * ViewCallback. The context given to the Builder must be a FragmentActivity.
 */
public class BiometricAuthenticator
{
    FragmentActivity activity;
    BiometricPrompt.PromptInfo promptInfo;
    /**
     * Null until authenticate runs, so cancelAuthentication must come after at least one
     * authenticate call.
     */
    BiometricPrompt prompt;
    final Handler handler = new Handler(Looper.getMainLooper());
    Runnable show;

    BiometricAuthenticator(Builder builder)
    {
        // The cast throws ClassCastException when the Builder got any other Context, so a wrong
        // context fails at build time rather than at authenticate.
        activity = (FragmentActivity) builder.context;
        // PromptInfo.Builder.build rejects a missing title or negative button text, so setTitle
        // and setNegativeButtonText are needed before Builder.build.
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(builder.title)
                .setSubtitle(builder.subtitle)
                .setDescription(builder.description)
                .setNegativeButtonText(builder.negativeButtonText)
                .build();
    }

    public void authenticate(final ViewCallback callback)
    {
        // A new prompt on every call, each forwarding only to the callback given in that call; the
        // field keeps the latest for cancelAuthentication.
        prompt = new BiometricPrompt(activity, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // the negative button closes the prompt as a cancel
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON)
                    callback.onAuthenticationCancelled();
                else
                    callback.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                callback.onAuthenticationSuccessful();
            }

            @Override
            public void onAuthenticationFailed() {
                // An unrecognised biometric; the prompt stays open for another try, so this can
                // fire several times before a success or an error.
                callback.onAuthenticationFailed();
            }
        });
        // Posted: a caller may be inside a fragment transaction (EnterCodeFragment.onActivityCreated),
        // and the prompt adds its own fragment with executePendingTransactions.
        handler.post(show = () -> prompt.authenticate(promptInfo));
    }

    public void cancelAuthentication()
    {
        // Removing the runnable first keeps a post that hasn't run yet from opening the prompt
        // after it was cancelled.
        handler.removeCallbacks(show);
        prompt.cancelAuthentication();
    }

    public static class Builder
    {
        Context context;
        String title, subtitle, description, negativeButtonText;

        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder setTitle(String title)
        {
            this.title = title;
            return this;
        }

        public Builder setSubtitle(String subtitle)
        {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setDescription(String description)
        {
            this.description = description;
            return this;
        }

        public Builder setNegativeButtonText(String negativeButtonText)
        {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public BiometricAuthenticator build()
        {
            return new BiometricAuthenticator(this);
        }
    }
}
