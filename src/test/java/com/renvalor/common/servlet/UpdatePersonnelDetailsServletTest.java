/*
 * Inserts a user row, puts that user into a mock session and posts a new name to
 * UpdatePersonnelDetailsServlet. It then checks the reply, the session's user and the stored row.
 * A second test posts with no session user and expects the session-expired reply. The generated id
 * is kept in a field so the after-each delete removes the inserted row.
 */
package com.renvalor.common.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.connector.JDBCConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * /update-personnel-details against the local database (schema.sql loaded).
 */
class UpdatePersonnelDetailsServletTest {

	/**
	 * Holds the generated id of the inserted user; 0 in the test that inserts none.
	 */
	private int userId;

	@AfterEach
	void deleteUser() throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement("DELETE FROM user WHERE id = ?")) {
			statement.setInt(1, userId);
			statement.execute();
		}
	}

	private MockHttpServletResponse post(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new UpdatePersonnelDetailsServlet().doPost(request, response);
		return response;
	}

	@Test
	void renamesTheSignedInUser() throws Exception {
		try (Connection cxn = JDBCConnector.getConnection();
				PreparedStatement statement = cxn.prepareStatement(
						"INSERT INTO user (name, email, password) VALUES ('Old', 'old@acme.example', 'cHdk')",
						Statement.RETURN_GENERATED_KEYS)) {
			statement.executeUpdate();
			ResultSet keys = statement.getGeneratedKeys();
			keys.next();
			// Stored in the field before any assertion, so the clean-up finds the row even if the
			// test fails.
			userId = keys.getInt(1);
		}
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/update-personnel-details");
		request.getSession().setAttribute("user", new UserDAO().select(userId));
		request.setParameter("name", "New");

		assertEquals(UpdatePersonnelDetailsServlet.SUCCESS, post(request).getContentAsString());
		// Read back through the servlet's own session helper, so the session must now hold a user
		// with the new name.
		User sessionUser = UpdatePersonnelDetailsServlet.getUserFromSession(request);
		assertEquals("New", sessionUser.getName());
		assertEquals("New", new UserDAO().select(userId).getName());
		// The session user keeps its password, so renaming leaves the other fields as they were.
		assertEquals("cHdk", sessionUser.getPassword());
	}

	@Test
	void refusesWithoutSignedInUser() throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/update-personnel-details");
		request.setParameter("name", "New");

		assertEquals(UpdatePersonnelDetailsServlet.SESSION_EXPIRED_MSG, post(request).getContentAsString());
		// getSession(false) gives null when no session exists, so the servlet must refuse without
		// creating one.
		assertNull(request.getSession(false));
	}
}
