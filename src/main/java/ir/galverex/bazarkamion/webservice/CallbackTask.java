package ir.galverex.bazarkamion.webservice;

import android.os.AsyncTask;

/**
 * A background task that hands its work to a TaskListener
 */
public class CallbackTask extends AsyncTask<Void, Void, Void> {
    /**
     * listener must be non-null. onStart and onFinish run on the UI thread and doWork runs in the
     * background. If the task is cancelled, AsyncTask skips onFinish.
     */
    private TaskListener listener;

    public CallbackTask(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onStart();  // Notifying the main part of software that we have started
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        listener.doWork();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        listener.onFinish();  // Notifying the main part of software that we have finished
    }

    /**
     * This interface receives the calls of the task
     */
    public interface TaskListener {
        public void onStart();

        public void doWork();

        public void onFinish();
    }

}
