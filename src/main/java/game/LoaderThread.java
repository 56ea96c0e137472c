package game;

/** Runs the loading steps of a level while state 3 draws the progress; done at step 100. */
class LoaderThread extends Thread {
    public void run() {
        while (CGame.getLoadStep() < 100) {
            CGame.loadNextStep();
            Thread.yield();
        }
    }
}
