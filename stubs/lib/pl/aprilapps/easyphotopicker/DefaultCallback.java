/*
 * Stand-in for EasyImage's DefaultCallback (com.github.jkwiecien:EasyImage); see EasyImage.
 */
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback implements EasyImage.Callbacks {
    @Override
    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
