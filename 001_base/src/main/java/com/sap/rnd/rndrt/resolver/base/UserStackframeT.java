package com.sap.rnd.rndrt.resolver.base;

import com.sap.rnd.rndrt.IRuleInfo;
import com.sap.rnd.rndrt.internal.ByteCode;
import com.sap.rnd.rndrt.util.Assert;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * a frame to handle user actions
 * @param <RES>
 * @param <LOC>
 */
public class UserStackframeT<RES, LOC> extends Stackframe implements Cloneable {


	/*
	 * the locals
	 */
	public LOC m_locals;      

	/**
	 * the result of an action
	 */
	protected RES m_result;
	
	/**
	 * Constructor from rule info for Code.
	 * @param rule_info
	 */
	public UserStackframeT(FramePtr BP, ByteCode.RuleInfo rule_info){

		// delegate to super class
		super(BP.getStackframe(), rule_info, new Object  ());

	}

	/**
	 * Constructor for User-Frames without rule info.
	 */
	public UserStackframeT(FramePtr BP){

		// delegate to super class
		super(BP.getStackframe(), new Object  ());

	}
 
	/**
	 * Constructor for User-Frames used
	 * by resolver to mock caller frames on top of the parse tree.
	 *
	 * @param rule_info
	 */
	public UserStackframeT(RES res, LOC _locals, Stackframe BP, IRuleInfo rule_info){

		// delegate to super class
		super(BP, rule_info, _locals);
		// The locals go to the base frame and are also kept typed here.
		m_locals = _locals;
		m_result = res;


	}


	    @SuppressWarnings("unchecked")
		UserStackframeT(UserStackframeT<RES, LOC> other) {
		
				// delegate to super class
		super(other, new Object  ());
		// The result is shared by reference, while the locals are copied through their own clone.
		this.m_result = other.m_result;
		 
				// the locals are copied by invoking their clone method reflectively
		
		this.m_locals = null;
		
				// a frame built without typed locals has none to copy
				if (other.m_locals != null)
				try {
					// getMethod finds only a public clone. Object.clone is protected, so LOC must
					// declare a public one, otherwise the error is printed and the clone fails.
					Method m =  other.m_locals.getClass().getMethod("clone", new Class[] {});
					this.m_locals = (LOC) m.invoke(other.m_locals, new Object[]{});
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				}
				 
				super.setLocals(this.m_locals);
				if (this.m_locals == null && other.m_locals != null)
					throw new IllegalStateException("the locals of a user frame could not be cloned");

	    }

	    @Override
	    protected void performAction(final int action_num, Parser parser) {
	    // do nothing !!!
		
    } 

	@Override
	public Stackframe clone() {
		// Cloning goes through the copy constructor, unlike cloneAttributes, which copies locals
		// by reference.
		return new UserStackframeT<RES,LOC>(this);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void cloneAttributes(Stackframe other){
		super.cloneAttributes(other);
		// A frame of another type only trips the assertion, and nothing is copied from it.
		if (!(other instanceof UserStackframeT))	    	
	    	Assert.isTrue(other instanceof UserStackframeT);
	    else {
	    	UserStackframeT uother = (UserStackframeT)other;
	    	this.m_result = (RES) uother.m_result; 
	    	this.m_locals = (LOC) uother.m_locals;
	    	// note: a cloned stack frame has a new empty sub calls, so we do not copy them
	    }
	}
	
	@Override
	protected String getShortClassName()
    {
	    return "UF";
    }
	@Override
	public boolean isUserFrame() {
	    return true;
	}

}
