/*
 * Coroutine exception handler, registered under the CoroutineExceptionHandler key. On API 26 and
 * 27 it reports exceptions to the thread's uncaught exception pre-handler, and on other levels it
 * does nothing. The pre-handler getter on Thread is looked up once by reflection. The outcome, a
 * Method or null, is cached in a volatile field.
 */
package handler;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class AndroidUncaughtHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    // Holds this until the pre-handler lookup has been done
    private volatile Object _preHandler;

    public AndroidUncaughtHandler(){
        super(CoroutineExceptionHandler.Key);
        // The handler itself marks "not looked up yet" because null is a valid cached result
        // meaning no usable getter.
        this._preHandler = this;
    }

    private Method findPreHandler(){
            Object cached = this._preHandler;
            if(cached != this){
                return (Method)cached;
            }

            Method preHandler = null;

            // Any failure, such as the method not existing, leaves the result null, and that null
            // is cached so the lookup is not retried.
            try{
                Method method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler",new Class[0]);
                // The method is invoked with a null receiver, so only a public static one is
                // accepted.
                if(Modifier.isPublic(method.getModifiers()) && Modifier.isStatic(method.getModifiers())){
                    preHandler = method;
                }
            }catch(Throwable ignored){

            }

            this._preHandler = preHandler;
            return preHandler;
    }

    // On API 26 and 27 the exception is passed to the thread's uncaught exception pre-handler
    @Override
    public void handleException(CoroutineContext context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        if(Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 28){
            Method method = this.findPreHandler();

            Object object = null;

            if(method != null){
                object = method.invoke(null,new Object[0]);
            }

            // A null or non-handler return value means nothing is reported.
            final Thread.UncaughtExceptionHandler handler = object instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler)object : null;

            if(handler != null){
                handler.uncaughtException(Thread.currentThread(),exception);
            }

        }
    }

}
