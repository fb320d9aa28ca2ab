package com.gartetec.musicorganiser.recording;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import audio.Recorder;

/**
 * Binds to RecordingService and exposes its Recorder. The value is null whenever no connection is
 * active.
 */
public class RecordingViewModel extends AndroidViewModel {
    private boolean isBound;
    private MutableLiveData<Recorder> recorderState = new MutableLiveData<>();

    public RecordingViewModel(@NonNull Application application) {
        super(application);
    }

    private final ServiceConnection connection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (service == null){
                return;
            }
            // Bound to RecordingService; take the recorder from its binder
            RecordingService.LocalBinder binder = (RecordingService.LocalBinder) service;
            recorderState.postValue(binder.getRecorder());
            // bind() has set this already: the binding holds from bindService until unbind.
            isBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The service's process has gone. Observers see null until the service reconnects;
            // the binding stays, so isBound does too.
            recorderState.postValue(null);
        }
    };

    private void unbind(){
        // unbindService is called only while a binding made by bind() holds, connected or not.
        if (isBound){
            getApplication().unbindService(connection);
            recorderState.postValue(null);
        }
        isBound = false;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Releases the binding when the view model ends, so the application context does not keep
        // it.
        unbind();
    }

    public void bind(){
        if (!isBound){
            getApplication().bindService(
                    new Intent(getApplication(), RecordingService.class),
                    connection,
                    Context.BIND_AUTO_CREATE);
            isBound = true;
        }
    }

    public LiveData<Recorder> getRecorderState(){
        return recorderState;
    }
}
