/*
 * Pairs a billing response code with readable text: a null or blank message is replaced by
 * IabHelper's description of the code, and any other message gets that description appended in
 * parentheses.
 */
package ru.bravevan.preference.iab_utils;

public class IabResult {
    int response;
    String message;

    public IabResult(int response, String message) {
        this.response = response;
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDescription(response);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseDescription(response) + ")";
        }
    }
    public String getMessage() { return message; }
    public int getResponse() { return response; }
    /**
     * Only code 0 counts as success, so every other value, negative ones included, is a failure.
     */
    public boolean isSuccess() { return response == 0; }
    public boolean isFailure() { return !isSuccess(); }
    @Override
    public String toString() { return "IabResult: " + getMessage(); }
}
