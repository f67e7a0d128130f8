-- Sample NIS rows (H2). Passwords: alice alicepw, bob bobpw, encrypted with the stand-in's
-- NimSecurity. Acme has two origins, Empty Inc none.
MERGE INTO CM_ACCOUNT KEY(account_id) VALUES (1, 'Acme');
MERGE INTO CM_ACCOUNT KEY(account_id) VALUES (2, 'Empty Inc');
MERGE INTO CM_ACCOUNT_OWNERSHIP KEY(account_id, origin) VALUES (1, 'acme-east');
MERGE INTO CM_ACCOUNT_OWNERSHIP KEY(account_id, origin) VALUES (1, 'acme-west');
MERGE INTO CM_CONTACT KEY(login_name) VALUES
    ('alice', '21bcd5e5def7c144425625efa59cf37ba429b24ac35c24b6e2a6b3884054fdee', 1, 11, 'Contact');
MERGE INTO CM_CONTACT KEY(login_name) VALUES
    ('bob', 'faa1516d76f6d9b42d53afea78c8923d4ca9ba834578e9da633ce24d759b42b9', 2, 21, 'Contact');
