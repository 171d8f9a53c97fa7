// Stand-in for an engine library that is not available: object types with named actions run against targets by an activator.
package com.simsilica.action;

import java.util.List;

public interface PromptProvider<A,T> {
    public void showPrompt( T target, PromptType type, String prompt );
    public void showOptions( T target, List<Option<T>> options );
}
