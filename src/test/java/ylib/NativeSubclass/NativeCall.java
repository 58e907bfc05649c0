package ylib.NativeSubclass;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import ylib.host.Start;

/**
 * The native side's calls: a method of the activity by name, private ones too, as JNI makes them.
 */
final class NativeCall {
  static NativeSubclass launch() throws Exception {
    return (NativeSubclass) Start.launch().get();
  }

  static Object call(Object target, String name, Object... args) throws Exception {
    for (Method method : target.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        try {
          return method.invoke(target, args);
        } catch (InvocationTargetException e) {
          throw (Exception) e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** Calls from the native side's own thread and runs the main looper until the call returns. */
  static Object callFromNativeThread(final Object target, final String name, final Object... args) throws Exception {
    FutureTask<Object> task = new FutureTask<Object>(new Callable<Object>() {
      public Object call() throws Exception {
        return NativeCall.call(target, name, args);
      }
    });
    new Thread(task).start();
    while (!task.isDone()) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(2);
    }
    shadowOf(Looper.getMainLooper()).idle();
    return task.get();
  }
}
