package unnamed;

/**
 * Log sink given a numeric level together with the class and method where the message came from.
 */
public interface Logger {

       /**
        * Log a message at specified priority. Outputs level, class,
        * method, and string parts given below.
        * @param level priority of message to be logged
        * @param className class from which message originated.
        * @param method method within which message originated.
        * @param str string part of the message.
        */
       public void log(int level, String className, String method,
                       Object str);

       /**
        * Log a message at specified priority. Outputs level, class,
        * method, and two string parts given below.
        * @param level priority of message to be logged
        * @param className class from which message originated.
        * @param method method within which message originated.
        * @param str1 string part of the message.
        * @param str2 second string part of the message.
        */
       public void log(int level, String className, String method,
                                      Object str1, Object str2);
}
