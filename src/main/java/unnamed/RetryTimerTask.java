/*
 * Timer task that retries the owner's request up to three times while fewer items than expected,
 * or none, have arrived. It then cancels the timer, reports failure if the owner is incomplete and
 * resets the count.
 */
package unnamed;

import java.util.TimerTask;

final class RetryTimerTask extends TimerTask {
	
	private BaseScreen owner;
	
	public RetryTimerTask(BaseScreen owner){
		this.owner = owner;	
	}
	
	public final void run(){
		owner.retryCount++;
		
		if(owner.retryCount <= 3 && (owner.receivedCount < owner.expectedCount || owner.receivedCount == 0)){
			BaseScreen.retry(owner);
		}
		else{
			BaseScreen.getTimer(owner).cancel();
			
			if(!owner.isComplete()){
				BaseScreen.onRetryFailed(owner);
			}
			
			owner.retryCount = 0;
		}
	}
}
